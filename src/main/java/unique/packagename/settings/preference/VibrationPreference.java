package unique.packagename.settings.preference;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;

import com.callmama.rcs.R;

import app.settings.preference.EnumListPreference;

/**
 * How the phone vibrates for a message or a call: not at all, the default pattern, short or long.
 * The choice is stored as the ordinal of its Type in decimal form.
 */
public class VibrationPreference extends EnumListPreference {

  /**
   * The ordinal is what gets stored, so new values go at the end. Each type carries the pattern
   * handed to the vibrator (off and on times in ms, starting with a pause).
   */
  public enum Type implements EnumListPreference.Option {
    TYPE_OFF(new long[]{0}),
    TYPE_DEFAULT(new long[]{0, 400, 600}),
    TYPE_SHORT(new long[]{0, 150, 850}),
    TYPE_LONG(new long[]{0, 1000, 500});

    public final long[] vibrationTimeParrent;

    Type(long[] pattern) {
      this.vibrationTimeParrent = pattern;
    }
  }

  @TargetApi(21)
  public VibrationPreference(Context context, AttributeSet attrs, int defStyleAttr,
      int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  @TargetApi(21)
  public VibrationPreference(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public VibrationPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public VibrationPreference(Context context) {
    super(context);
  }

  /**
   * An int outside the enum gives the default, TYPE_DEFAULT.
   */
  public static Type fromValue(int value) {
    Type[] types = Type.values();
    if (value >= 0 && value < types.length) {
      return types[value];
    }
    return Type.TYPE_DEFAULT;
  }

  @Override
  public Option[] getOptions() {
    return Type.values();
  }

  @Override
  public int getEntriesResId() {
    return R.array.vibration_entries;
  }

  @Override
  public Option getDefaultOption() {
    return Type.TYPE_DEFAULT;
  }

  @Override
  public int getOptionValue(Option option) {
    return ((Type) option).ordinal();
  }

  public Type getSelectedType() {
    return (Type) findOptionByValue(getValue());
  }
}
