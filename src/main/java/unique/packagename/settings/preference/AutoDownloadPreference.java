package unique.packagename.settings.preference;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;

import com.callmama.rcs.R;

import app.settings.preference.EnumListPreference;

/**
 * When received media is fetched without the user asking: never, on Wi-Fi only, or always. The
 * choice is stored as the ordinal of its Type in decimal form ("0", "1", "2"), the same form the
 * settings store keeps for settings_key_data_images, _audio, _videos and _documents.
 */
public class AutoDownloadPreference extends EnumListPreference {

  /**
   * The ordinal is what gets stored, so new values go at the end.
   */
  public enum Type implements EnumListPreference.Option {
    AUTODOWNLOAD_NEVER, AUTODOWNLOAD_WIFI, AUTODOWNLOAD_ALWAYS
  }

  @TargetApi(21)
  public AutoDownloadPreference(Context context, AttributeSet attrs, int defStyleAttr,
      int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  @TargetApi(21)
  public AutoDownloadPreference(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public AutoDownloadPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public AutoDownloadPreference(Context context) {
    super(context);
  }

  /**
   * An int outside the enum gives the default, AUTODOWNLOAD_NEVER.
   */
  public static Type fromValue(int value) {
    Type[] types = Type.values();
    if (value >= 0 && value < types.length) {
      return types[value];
    }
    return Type.AUTODOWNLOAD_NEVER;
  }

  @Override
  public Option[] getOptions() {
    return Type.values();
  }

  @Override
  public int getEntriesResId() {
    return R.array.auto_download_entries;
  }

  @Override
  public Option getDefaultOption() {
    return Type.AUTODOWNLOAD_NEVER;
  }

  @Override
  public int getOptionValue(Option option) {
    return ((Type) option).ordinal();
  }

  public Type getSelectedType() {
    return (Type) findOptionByValue(getValue());
  }
}
