/*
 * Carries six passenger text fields between components through a Parcel. The Parcel constructor
 * and writeToParcel must read and write the fields in the same order. CREATOR is how Android
 * rebuilds an instance on the receiving side.
 */
package app.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The passenger of the current trip, handed to ShowProfile in the "user" extra.
 */
public class PassengerInfo implements Parcelable {

    private String firstName, lastName, email, picture, rating, mobile;

    public PassengerInfo() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: first name, last name, email, picture,
     * rating, mobile. Adding or reordering a field means changing both methods.
     */
    protected PassengerInfo(Parcel in) {
        firstName = in.readString();
        lastName = in.readString();
        email = in.readString();
        picture = in.readString();
        rating = in.readString();
        mobile = in.readString();
    }

    public static final Creator<PassengerInfo> CREATOR = new Creator<PassengerInfo>() {
        @Override
        public PassengerInfo createFromParcel(Parcel in) {
            return new PassengerInfo(in);
        }

        @Override
        public PassengerInfo[] newArray(int size) {
            return new PassengerInfo[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null fields are written and read back as null, so no field has to be set before
        // parcelling.
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(email);
        dest.writeString(picture);
        dest.writeString(rating);
        dest.writeString(mobile);
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors, so no content flags are reported.
        return 0;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Returns the picture field, the one setPicture sets.
     */
    public String getImageUrl() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }
}
