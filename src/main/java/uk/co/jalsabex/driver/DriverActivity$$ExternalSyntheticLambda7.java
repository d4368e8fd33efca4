package uk.co.jalsabex.driver;

import android.widget.LinearLayout;

import java.util.function.Consumer;

import org.json.JSONObject;

public final /* synthetic */ class DriverActivity$$ExternalSyntheticLambda7 implements Consumer {
    public final /* synthetic */ DriverActivity f$0;
    public final /* synthetic */ DriverApi.DayRead f$1;
    public final /* synthetic */ int f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ String f$4;
    public final /* synthetic */ LinearLayout f$5;
    public final /* synthetic */ int f$6;
    public final /* synthetic */ int f$7;
    public final /* synthetic */ DriverActivity.BulletinRef f$8;
    public final /* synthetic */ JSONObject f$9;
    public final /* synthetic */ boolean f$10;
    public final /* synthetic */ String f$11;

    /**
     * Twelve values are stored in the order given; that order must match the parameter order of
     * the DriverActivity method called in accept.
     */
    public /* synthetic */ DriverActivity$$ExternalSyntheticLambda7(DriverActivity activity, DriverApi.DayRead dayRead, int firstNumber, String firstText, String secondText, LinearLayout container, int secondNumber, int thirdNumber, DriverActivity.BulletinRef bulletin, JSONObject item, boolean flag, String thirdText) {
        this.f$0 = activity;
        this.f$1 = dayRead;
        this.f$2 = firstNumber;
        this.f$3 = firstText;
        this.f$4 = secondText;
        this.f$5 = container;
        this.f$6 = secondNumber;
        this.f$7 = thirdNumber;
        this.f$8 = bulletin;
        this.f$9 = item;
        this.f$10 = flag;
        this.f$11 = thirdText;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        // Each stored value is passed in constructor order, followed by the argument cast to
        // DriverActivity.LoadedPdf; any other non-null type throws ClassCastException.
        DriverActivity.$r8$lambda$P49Ln_cb1n480EvLkqGHXaZDuCg(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, (DriverActivity.LoadedPdf) obj);
    }
}
