package uk.co.jalsabex.driver;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Launches a picker intent for an attendance attachment and hands the result,
 * together with the submission it belongs to, back to {@link DriverActivity}.
 */
public final class AttendancePickerFragment extends Fragment {
  /**
   * Request code matched in onActivityResult; results carrying any other code are ignored here.
   */
  private static final int REQUEST = 41;

  /** Create a picker fragment carrying the submission it belongs to. */
  static AttendancePickerFragment forDraft(String draftId, String ticketId) {
    // Arguments are kept by the fragment across recreation, so the draft and ticket still arrive
    // with a late result.
    Bundle arguments = new Bundle();
    arguments.putString("draft", draftId);
    arguments.putString("ticket", ticketId);
    AttendancePickerFragment fragment = new AttendancePickerFragment();
    fragment.setArguments(arguments);
    return fragment;
  }

  /** Launch the given picker intent for a result. */
  void choose(Intent intent) {
    startActivityForResult(intent, REQUEST);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    Bundle arguments = getArguments();
    // Cancelled results also pass this check; resultCode goes on unchanged for DriverActivity to
    // judge.
    if (requestCode == REQUEST
        && arguments != null
        && getActivity() instanceof DriverActivity) {
      ((DriverActivity) getActivity()).attendancePickerResult(
          arguments.getString("draft", ""),
          arguments.getString("ticket", ""),
          resultCode,
          data
      );
    }
  }
}
