package unique.packagename.registration.signup.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the user typed into a username sign-up or login form. valid and validated are set by the
 * form's own checks; it is Parcelable so it can travel in fragment arguments.
 */
public class RegistrationParameters implements Parcelable {

    public final String username;
    public final String password;
    public final String passwordConfirmation;
    public final String email;
    /**
     * The account id the server knows the user by: the chosen username.
     */
    public final String userId;
    /**
     * True when an e-mail address was given, which a sign-up by username needs for its activation
     * link.
     */
    public final boolean isEmailRegister;

    public boolean valid = false;
    public boolean validated = false;

    public RegistrationParameters(String username, String password, String passwordConfirmation, String email) {
        this.username = username;
        this.password = password;
        this.passwordConfirmation = passwordConfirmation;
        this.email = email;
        this.userId = username;
        this.isEmailRegister = email != null && email.trim().length() > 0;
    }

    public RegistrationParameters(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readString());
        this.valid = in.readByte() != 0;
        this.validated = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor reads.
        dest.writeString(this.username);
        dest.writeString(this.password);
        dest.writeString(this.passwordConfirmation);
        dest.writeString(this.email);
        dest.writeByte((byte) (this.valid ? 1 : 0));
        dest.writeByte((byte) (this.validated ? 1 : 0));
    }

    @Override
    public String toString() {
        return "RegistrationParameters [username=" + username + ", email=" + email + ", valid=" + valid
                + ", validated=" + validated + "]";
    }

    public static final Parcelable.Creator<RegistrationParameters> CREATOR = new Parcelable.Creator<RegistrationParameters>() {
        public RegistrationParameters createFromParcel(Parcel source) {
            return new RegistrationParameters(source);
        }

        public RegistrationParameters[] newArray(int size) {
            return new RegistrationParameters[size];
        }
    };
}
