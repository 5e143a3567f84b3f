/*
 * Filters an in-memory list of ConcertItem by a text query, either into title suggestions or into
 * the matching items. Both methods run synchronously and hand their result to the given callback
 * before returning.
 */
package se.garvera.play.search;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import se.garvera.play.model.ConcertItem;

public class SearchFilter {

    public interface SuggestionCallback {
        void onSuggestions(List<SearchSuggestion> suggestions);
    }

    public interface FilterCallback {
        void onFiltered(List<ConcertItem> items);
    }

    /**
     * limit, simulatedDelay and context are not used. Results are delivered synchronously; each
     * suggestion is a matching concert's title, matched ignoring case like filterItems.
     */
    public static void filterSuggestions(Context context,
                                         String query,
                                         List<ConcertItem> items,
                                         final int limit,
                                         final long simulatedDelay,
                                         SuggestionCallback suggestionsListener) {

        ArrayList<SearchSuggestion> suggestions = new ArrayList<>();

        for (ConcertItem item : items) {
            // Null entries are skipped, and one suggestion is made for each matching item, so
            // items with the same title give repeated suggestions.
            if (item!=null && item.contains(query.toLowerCase()))
                suggestions.add(new SearchSuggestion(item.getTitle()));
        }

        if (suggestionsListener!=null) {
            suggestionsListener.onSuggestions(suggestions);
        }

    }

    public static void filterItems(Context context,
                                         String query,
                                         List<ConcertItem> items,
                                         final int limit,
                                         final long simulatedDelay,
                                         FilterCallback callback) {

        // A query that is blank after trimming returns the caller's own list unchanged, with no
        // copying, for example "   ".
        if (query.trim().isEmpty() && callback!=null) {
            callback.onFiltered(items);
            return;
        }

        // Lowercased once here rather than for each item; matching itself is done by
        // ConcertItem.contains.
        String lowerCaseQuery = query.toLowerCase();

        ArrayList<ConcertItem> filtered = new ArrayList<>();

        for (ConcertItem item : items) {
            // Unlike filterSuggestions, this loop does not skip null entries.
            if (item.contains(lowerCaseQuery))
                filtered.add(item);
        }

        if (callback!=null) {
            callback.onFiltered(filtered);
        }

    }

}
