package uk.co.jalsabex.driver;

import android.widget.LinearLayout;

import java.util.function.Consumer;

import org.json.JSONObject;

public final /* synthetic */ class DriverActivity$$ExternalSyntheticLambda8 implements Consumer {
    public final /* synthetic */ DriverActivity f$0;
    public final /* synthetic */ DriverApi.DayRead f$1;
    public final /* synthetic */ int f$2;
    public final /* synthetic */ boolean f$3;
    public final /* synthetic */ String f$4;
    public final /* synthetic */ String f$5;
    public final /* synthetic */ JSONObject f$6;
    public final /* synthetic */ LinearLayout f$7;

    /**
     * Stores eight values in the order given; accept forwards them in that same order, followed by
     * the Exception.
     */
    public /* synthetic */ DriverActivity$$ExternalSyntheticLambda8(DriverActivity activity, DriverApi.DayRead dayRead, int number, boolean flag, String firstText, String secondText, JSONObject item, LinearLayout container) {
        this.f$0 = activity;
        this.f$1 = dayRead;
        this.f$2 = number;
        this.f$3 = flag;
        this.f$4 = firstText;
        this.f$5 = secondText;
        this.f$6 = item;
        this.f$7 = container;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        // The argument must be an Exception or null, otherwise the cast throws ClassCastException.
        DriverActivity.$r8$lambda$5PRyn_sVinmwORnVVeuECDedxbs(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, (Exception) obj);
    }
}
