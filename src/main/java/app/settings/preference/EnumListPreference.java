/*
 * Abstract list preference whose choices come from options supplied by a subclass. Each
 * constructor calls initEntries, which takes the display labels from a string array resource and
 * builds the stored values from each option's integer value. findOptionByValue and setOption
 * convert between stored strings and options. Because initEntries runs from the superclass
 * constructors, subclass overrides of the abstract methods run before subclass fields are
 * assigned, so they must not depend on those fields.
 */
package app.settings.preference;

import android.annotation.TargetApi;
import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public abstract class EnumListPreference extends ListPreference {

  public interface Option {
  }

  public abstract Option[] getOptions();

  public abstract int getEntriesResId();

  public abstract Option getDefaultOption();

  /**
   * Entry values are the string form of this number. If two options map to the same number,
   * findOptionByValue can only ever return the first of them.
   */
  public abstract int getOptionValue(Option option);

  @TargetApi(21)
  public EnumListPreference(Context context, AttributeSet attrs, int defStyleAttr,
      int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    initEntries();
  }

  @TargetApi(21)
  public EnumListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initEntries();
  }

  public EnumListPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    initEntries();
  }

  public EnumListPreference(Context context) {
    super(context);
    initEntries();
  }

  /**
   * Does a linear scan over the string forms. For example, "3" matches the option whose
   * getOptionValue returns 3. A null or unmatched value returns getDefaultOption().
   */
  public Option findOptionByValue(String value) {
    Option[] options = getOptions();
    for (int i = 0; i < options.length; i++) {
      String optionValue = String.valueOf(getOptionValue(options[i]));
      if (optionValue.equals(value)) {
        return options[i];
      }
    }

    return getDefaultOption();
  }

  /**
   * Sets the entries from the string array resource and the entry values from the options.
   * Entries and options of different sizes are not allowed.
   */
  public final void initEntries() {
    setEntries(getContext().getResources().getStringArray(getEntriesResId()));
    Option[] options = getOptions();

    // Labels and options pair by index, so a resource with 3 labels and 4 options fails here
    // during construction.
    if (getEntries().length != options.length) {
      throw new IllegalArgumentException("Values and entries length must be the same. Entries: " +
          getEntries().length + " values: " + options.length);
    }

    String[] entryValues = new String[options.length];
    for (int i = 0; i < options.length; i++) {
      Option option = options[i];
      entryValues[i] = String.valueOf(getOptionValue(option));
    }

    setEntryValues(entryValues);
  }

  /**
   * A null option is ignored and the current value stays unchanged.
   */
  public void setOption(Option option) {
    if (option != null) {
      setValue(String.valueOf(getOptionValue(option)));
    }
  }

  /**
   * These overrides are marked deprecated so that raw string access gets flagged. They behave
   * exactly like the ListPreference methods.
   */
  @Deprecated
  @Override
  public String getValue() {
    return super.getValue();
  }

  @Deprecated
  @Override
  public void setValue(String value) {
    super.setValue(value);
  }
}
