/*
 * Immutable Parcelable value describing what a user registers with: country ISO, country code, the
 * raw number, the combined prepared number, and whether it is an email registration. The
 * no-argument and two-argument constructors describe email registrations with empty number fields,
 * while the three-argument constructor describes a phone number and concatenates the code and the
 * number. writeToParcel and the Parcel constructor use the same field order, so an instance can
 * travel inside a Bundle or Intent.
 */
package unique.packagename.registration.signup.data;

import android.os.Parcel;
import android.os.Parcelable;

public class RegistrationNumber implements Parcelable {

    public final String countryIso;
    public final String countryCode;
    public final String rawNumber;
    public final boolean isEmailRegister;
    public final String preparedNumber;


    public RegistrationNumber() {
        super();
        this.countryIso = "";
        this.countryCode = "";
        this.rawNumber = "";
        this.isEmailRegister = true;
        this.preparedNumber = "";
    }

    public RegistrationNumber(String countryIso,String countryCode,String rawNumber) {
        super();
        this.countryIso = countryIso;
        this.countryCode = countryCode;
        this.rawNumber = rawNumber;
        this.isEmailRegister = false;
        // Plain concatenation with no separator or cleanup: "48" and "600100200" give
        // "48600100200"; a null part becomes the text "null".
        this.preparedNumber = countryCode + rawNumber;
    }

    public RegistrationNumber(String countryIso,String countryCode) {
        super();
        this.countryIso = countryIso;
        this.countryCode = countryCode;
        this.rawNumber = "";
        this.isEmailRegister = true;
        this.preparedNumber = "";
    }
    @Override
    public int describeContents() {
        // No file descriptors are written, so no special marshalling flags apply.
        return 0;
    }

    @Override
    public String toString() {
        final StringBuilder formatedString;
        formatedString = new StringBuilder("RegistrationNumber [countryIso=");
        formatedString.append(this.countryIso).append(", countryCode=");
        formatedString.append(this.countryCode).append(", rawNumber=");
        formatedString.append(this.rawNumber).append(", preparedNumber=");
        formatedString.append(this.preparedNumber).append(", isEmailRegister=").append(this.isEmailRegister).append("]");
        return formatedString.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The read order in the Parcel constructor must match this write order exactly; reordering
        // only one side silently swaps fields.
        dest.writeString(this.countryIso);
        dest.writeString(this.countryCode);
        dest.writeString(this.rawNumber);
        dest.writeString(this.preparedNumber);
        // The boolean is written last as a single byte of 1 or 0, and any nonzero byte reads back
        // as true.
        dest.writeByte((byte) (this.isEmailRegister ? 1 : 0));
    }

    public RegistrationNumber(Parcel in) {
        this.countryIso = in.readString();
        this.countryCode = in.readString();
        this.rawNumber = in.readString();
        this.preparedNumber = in.readString();
        this.isEmailRegister = in.readByte() != 0;
    }

	/** Creator */
    public static final Parcelable.Creator<RegistrationNumber> CREATOR = new Parcelable.Creator<RegistrationNumber>() {
        public RegistrationNumber createFromParcel(Parcel source) {
            return new RegistrationNumber(source);
        }

        public RegistrationNumber[] newArray(int size) {
            return new RegistrationNumber[size];
        }
    };

}
