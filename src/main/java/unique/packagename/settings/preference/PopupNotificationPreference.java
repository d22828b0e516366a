package unique.packagename.settings.preference;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;

import com.callmama.rcs.R;

import app.settings.preference.EnumListPreference;

/**
 * When a new message pops up over the screen: never, only while the screen is on, only while it
 * is off, or always. The choice is stored as the ordinal of its Type in decimal form.
 */
public class PopupNotificationPreference extends EnumListPreference {

  /**
   * The ordinal is what gets stored, so new values go at the end.
   */
  public enum Type implements EnumListPreference.Option {
    TYPE_NO_POPUP, TYPE_ONLY_SCREEN_ON, TYPE_ONLY_SCREEN_OFF, TYPE_ALWAYS
  }

  @TargetApi(21)
  public PopupNotificationPreference(Context context, AttributeSet attrs, int defStyleAttr,
      int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  @TargetApi(21)
  public PopupNotificationPreference(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public PopupNotificationPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public PopupNotificationPreference(Context context) {
    super(context);
  }

  /**
   * An int outside the enum gives the default, TYPE_NO_POPUP.
   */
  public static Type fromValue(int value) {
    Type[] types = Type.values();
    if (value >= 0 && value < types.length) {
      return types[value];
    }
    return Type.TYPE_NO_POPUP;
  }

  @Override
  public Option[] getOptions() {
    return Type.values();
  }

  @Override
  public int getEntriesResId() {
    return R.array.popup_notification_entries;
  }

  @Override
  public Option getDefaultOption() {
    return Type.TYPE_NO_POPUP;
  }

  @Override
  public int getOptionValue(Option option) {
    return ((Type) option).ordinal();
  }

  public Type getSelectedType() {
    return (Type) findOptionByValue(getValue());
  }
}
