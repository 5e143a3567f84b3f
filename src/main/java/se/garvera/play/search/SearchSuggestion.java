/*
 * Wraps a suggestion string so the floating search view can show it and pass it through a Parcel.
 * writeToParcel and the Parcel constructor must read and write the fields in the same order, the
 * text first and then the history flag as an int.
 */
package se.garvera.play.search;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Search suggestion whose text is a concert title; the history flag is kept across parcelling.
 */
public class SearchSuggestion implements com.arlib.floatingsearchview.suggestions.model.SearchSuggestion {

    /**
     * Starts false and changes only when read back from a parcel.
     */
    private boolean isHistory = false;

    private String text;

    public SearchSuggestion(String suggestion) {
        this.text = suggestion;
    }

    /**
     * Reads the fields in the order writeToParcel wrote them; any stored int other than 0 means
     * history.
     */
    public SearchSuggestion(Parcel source) {
        this.text = source.readString();
        this.isHistory = source.readInt() != 0;
    }

    @Override
    public String getBody() {
        return text;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeString(text);
        // A boolean is written as 1 or 0 and read back by the Parcel constructor.
        dest.writeInt(isHistory ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<SearchSuggestion> CREATOR = new Parcelable.Creator<SearchSuggestion>() {
        @Override
        public SearchSuggestion createFromParcel(Parcel in) {
            return new SearchSuggestion(in);
        }

        @Override
        public SearchSuggestion[] newArray(int size) {
            return new SearchSuggestion[size];
        }
    };
}
