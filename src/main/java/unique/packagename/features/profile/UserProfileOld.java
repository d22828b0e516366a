/*
 * Holds a profile's fields, passes them through a Parcel, and supplies the date helpers used for
 * birthdays. The constructor from a Parcel reads the fields in exactly the order writeToParcel
 * writes them, with booleans as bytes 1 or 0 and the birthday as epoch milliseconds. 1900-01-01
 * serves as the placeholder for no birthday: parseDate returns it for an empty string, and
 * isValidBirthday tests for it.
 */
package unique.packagename.features.profile;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.callutil.DateFormatter;

@Deprecated
public class UserProfileOld implements Parcelable {

    public static final Boolean defaultFalse = false;
    public static final Parcelable.Creator<UserProfileOld> CREATOR = new Parcelable.Creator<UserProfileOld>() {
        @Override
        public UserProfileOld createFromParcel(Parcel source) {
            return new UserProfileOld(source);
        }

        @Override
        public UserProfileOld[] newArray(int size) {
            return new UserProfileOld[size];
        }
    };
    public String login = "";
    public String firstName = "";
    public String lastName = "";
    public String email = "";
    public String phone = "";
    public String countryIso = "";
    public int version = 0;
    public Date birthday = null;
    public Boolean visible = defaultFalse;
    public String sex = "";
    public String city = "";
    public boolean pendingFlag = false;

    public UserProfileOld(Parcel source) {
        this.login = source.readString();
        this.firstName = source.readString();
        this.lastName = source.readString();
        this.email = source.readString();
        this.phone = source.readString();
        this.countryIso = source.readString();
        this.version = source.readInt();
        this.birthday = new Date(source.readLong());
        // Any byte other than 1 reads as false.
        this.visible = source.readByte() == 1;
        this.sex = source.readString();
        this.city = source.readString();
        this.pendingFlag = source.readByte() == 1;
    }

    public static boolean isValidBirthday(Date birthday) {
        try {
            // True only when DateFormatter.isSameDate matches the 1900-01-01 placeholder; a parse
            // failure is printed and gives false.
            return DateFormatter.isSameDate(birthday, parseDate("1900-01-01"));
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Parses a yyyy-MM-dd date; an empty string gives 1900-01-01.
     */
    public static Date parseDate(String s) throws ParseException {
        // A new formatter for each call means callers share no SimpleDateFormat state, and
        // Locale.US keeps the digits fixed. Being lenient by default, it also accepts single-digit
        // parts such as "1990-1-5".
        SimpleDateFormat mSpf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        if ("".equals(s)) {
            return mSpf.parse("1900-01-01");
        } else {
            return mSpf.parse(s);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.login);
        dest.writeString(this.firstName);
        dest.writeString(this.lastName);
        dest.writeString(this.email);
        dest.writeString(this.phone);
        dest.writeString(this.countryIso);
        dest.writeInt(this.version);
        // birthday starts null, so it must be set before writing, since getTime is called on it.
        dest.writeLong(this.birthday.getTime());
        dest.writeByte((byte)(visible ? 1 : 0));
        dest.writeString(this.sex);
        dest.writeString(this.city);
        dest.writeByte((byte)(pendingFlag ? 1 : 0));
    }
}
