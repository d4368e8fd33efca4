package uk.co.jalsabex.driver;

import android.widget.LinearLayout;

import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Holds an activity, three strings, an item and its container, and passes them, with the Exception
 * received, to DriverActivity.
 */
public final /* synthetic */ class DriverActivity$$ExternalSyntheticLambda17 implements Consumer {
    public final /* synthetic */ DriverActivity f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ JSONObject f$4;
    public final /* synthetic */ LinearLayout f$5;

    public /* synthetic */ DriverActivity$$ExternalSyntheticLambda17(DriverActivity activity, String firstText, String secondText, String thirdText, JSONObject item, LinearLayout container) {
        this.f$0 = activity;
        this.f$1 = firstText;
        this.f$2 = secondText;
        this.f$3 = thirdText;
        this.f$4 = item;
        this.f$5 = container;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        // The cast throws ClassCastException for a non-null argument other than an Exception.
        DriverActivity.$r8$lambda$ircxcyruNP1fclqycSiFIw_nvdM(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, (Exception) obj);
    }
}
