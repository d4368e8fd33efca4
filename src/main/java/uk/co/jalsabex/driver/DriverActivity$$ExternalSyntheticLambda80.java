package uk.co.jalsabex.driver;

import android.widget.EditText;

/**
 * Runs with no input; every value DriverActivity receives is stored at construction.
 */
public final /* synthetic */ class DriverActivity$$ExternalSyntheticLambda80 implements Runnable {
    public final /* synthetic */ DriverActivity f$0;
    public final /* synthetic */ EditText f$1;
    public final /* synthetic */ EditText f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ String f$4;
    public final /* synthetic */ String f$5;

    public /* synthetic */ DriverActivity$$ExternalSyntheticLambda80(DriverActivity activity, EditText firstField, EditText secondField, String firstText, String secondText, String thirdText) {
        this.f$0 = activity;
        this.f$1 = firstField;
        this.f$2 = secondField;
        this.f$3 = firstText;
        this.f$4 = secondText;
        this.f$5 = thirdText;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Both fields and three strings are forwarded in constructor order.
        DriverActivity.$r8$lambda$Hm9zymIcA54c06oInu8Mmxqzt1E(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5);
    }
}
