/*
 * Holds one user search result, built either from a JSON object with short keys or from a Parcel
 * so it can move between Android components. writeToParcel and the Parcel constructor must keep
 * the same field order, and CREATOR connects the Parcel constructor to Android's unmarshalling.
 */
package unique.packagename.features.search;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class FoundUser implements Parcelable{
	
	public String login = "";
	
	public String firstName = "";
	
	public String lastName = "";
	
	public String email = "";
	
	public String userName = "";
	
	public String os = "";
	
	public String phoneNumber = "";
	
	public String country = "";
	
	public String city = "";
	
	public String timeSpan = "";
	
	public boolean fileExist = false;

	/**
	 * Every key must be present. getString throws JSONException on a missing key, and the whole
	 * construction fails instead of leaving the empty defaults.
	 */
	public FoundUser(JSONObject json){
		try{
			login = json.getString("l");
			
			firstName = json.getString("fn");
			
			lastName = json.getString("ln");
			
			email = json.getString("em");
			
			userName = json.getString("un");
			
			os = json.getString("os");
			
			// The "pn" value gets a leading plus, so "4912345" becomes "+4912345".
			phoneNumber = new StringBuilder("+").append(json.getString("pn")).toString();
			
			country = json.getString("co");
			
			city = json.getString("ci");
			
			timeSpan = json.getString("ts");
			
			// Only the exact string "1" sets the flag; "0" or "true" leave it false.
			fileExist = "1".equals(json.getString("fe"));
		}
		catch(Throwable e){
			// The JSON exception is rethrown unchanged, without a throws clause on the
			// constructor.
			throw sneakyThrow(e);
		}
	}
	
	@Override
	public String toString(){
		return new StringBuilder("FoundUser [login=").append(login).append(", firstName=").append(firstName)
				.append(", lastName=").append(lastName).append(", email=").append(email)
				.append(", userName=").append(userName).append(", os=").append(os)
				.append(", phoneNumber=").append(phoneNumber).append(", country=").append(country)
				.append(", city=").append(city).append(", timeSpan=").append(timeSpan).append(", fileExist=")
				.append(fileExist).append("]").toString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags){
		dest.writeString(login);
		
		dest.writeString(firstName);
		
		dest.writeString(lastName);
		
		dest.writeString(email);
		
		dest.writeString(userName);
		
		dest.writeString(os);
		
		dest.writeString(phoneNumber);
		
		dest.writeString(country);
		
		dest.writeString(city);
		
		dest.writeString(timeSpan);
		
		// The boolean is written as a byte, 1 or 0, which the Parcel constructor turns back into a
		// boolean with != 0.
		dest.writeByte((byte) (fileExist ? 1 : 0));
	}

	@Override
	public int describeContents(){
		return 0;
	}
	
	/**
	 * Reads the fields in exactly the order writeToParcel writes them; changing one order without
	 * the other shifts every later field.
	 */
	public FoundUser(Parcel parcel){
		login = parcel.readString();
		
		firstName = parcel.readString();
		
		lastName = parcel.readString();
		
		email = parcel.readString();
		
		userName = parcel.readString();
		
		os = parcel.readString();
		
		phoneNumber = parcel.readString();
		
		country = parcel.readString();
		
		city = parcel.readString();
		
		timeSpan = parcel.readString();
		
		fileExist = parcel.readByte() != 0;
	}
	
	public static final Parcelable.Creator<FoundUser> CREATOR = new Parcelable.Creator<FoundUser>(){
        
		@Override
		public FoundUser createFromParcel(Parcel in){
            return new FoundUser(in);
        }
 
		@Override
        public FoundUser[] newArray(int size){
            return new FoundUser[size];
        }
    };

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call site, so the compiler accepts the call,
		// and the erased cast does nothing at run time. The declared return type only lets callers
		// write throw.
		throw (T) thrown;
	}

}
