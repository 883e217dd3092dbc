/*
 * Keeps a list of Question objects in private SharedPreferences as one JSON string under a fixed
 * key. Gson writes only @Expose fields and skips final, transient and static ones. addFavorite and
 * removeFavorite each load the whole list, change it, then write it back through storeFavorites.
 * loadFavorites returns null when nothing was ever stored, and an empty list when the stored
 * string is empty.
 */
package com.dalvivik.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalvivik.app.model.Question;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class BookmarkStorage {
    public static final String PREFS_NAME = "Bookmarked_Que";
    public static final String FAVORITES = "MyQuestion";
    public void addFavorite(Context context, Question question) {
        ArrayList<Question> favorites = loadFavorites(context);
        // A null result means the key was never written, so the first bookmark starts a new list.
        if (favorites == null)
            favorites = new ArrayList<Question>();
        favorites.add(question);
        storeFavorites(context, favorites);
    }
    public ArrayList<Question> loadFavorites(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        ArrayList<Question> favorites;
        if (preferences.contains(FAVORITES)) {
            String jsonFavorites = preferences.getString(FAVORITES, "");
            GsonBuilder gsonb = new GsonBuilder();
            // These Gson settings must match storeFavorites, or fields written there would not be
            // read back here.
            gsonb.excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT,
                    Modifier.STATIC);
            gsonb.excludeFieldsWithoutExposeAnnotation();
            Gson gson = gsonb.create();
            if (jsonFavorites.isEmpty())
                return new ArrayList<Question>();

            // The TypeToken keeps the element type, so entries come back as Question objects
            // rather than untyped maps.
            favorites = gson.fromJson(jsonFavorites,
                    new TypeToken<List<Question>>() {}.getType());

        } else
            return null;
        return favorites;
    }
    public void removeFavorite(Context context, Question question) //call this to remove the question
    {
        ArrayList<Question> favorites = loadFavorites(context);
        if (favorites == null)
            return;

        // All entries with equal question text are removed, including duplicates; i-- re-checks
        // the slot the next item shifted into, so for [A, A, B] removing A both copies go.
        for (int i = 0; i < favorites.size(); i++) {
            if (favorites.get(i).getQuestion_text().equals(question.getQuestion_text())) {//remove the particular question from list here
                favorites.remove(i);
                i--;
            }
        }
        storeFavorites(context, favorites);
    }
    public void storeFavorites(Context context, ArrayList<Question> favorites) {
// used for store arrayList in json format
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();
        GsonBuilder gsonb = new GsonBuilder();
        gsonb.excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT,
                Modifier.STATIC);
        gsonb.excludeFieldsWithoutExposeAnnotation();
        Gson gson = gsonb.create();

        String jsonFavorites = gson.toJson(favorites);
        editor.putString(FAVORITES, jsonFavorites);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }
}
