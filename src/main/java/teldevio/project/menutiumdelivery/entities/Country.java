/*
 * Holds one country's settings, read from Firebase through the annotated getter and setter pairs
 * and serialized with Gson through the annotated fields. The localized name map drives
 * displayedName: setName picks the preferred-language text, and both constructors route name
 * through it so displayedName gets filled. Ordering uses displayedName, while equality and hashing
 * use only id. Two objects with the same id but different names are therefore equal, yet may sort
 * apart.
 */
package teldevio.project.menutiumdelivery.entities;

import android.util.Log;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.PropertyName;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import teldevio.project.menutiumdelivery.utils.Utils;

import java.io.Serializable;
import java.util.Map;

public class Country implements Serializable, Comparable<Object> {

    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("flag_url")
    @Expose
    private String flagUrl;
    @SerializedName("is_Active")
    @Expose
    private boolean isActive;
    @SerializedName("name")
    @Expose
    private Map<String, String> name = null;
    @SerializedName("displayed_name")
    @Expose
    private String displayedName;
    @SerializedName("level_one_name")
    @Expose
    private Map<String, String> levelOneName;
    @SerializedName("level_two_name")
    @Expose
    private Map<String, String> levelTwoName;
    @SerializedName("currency")
    @Expose
    private String currency;
    @SerializedName("decimal_points_digits")
    @Expose
    private int decimalPointDigits;
    @SerializedName("decimal_separator")
    @Expose
    private String decimalSeparator;
    @SerializedName("thousands_separator")
    @Expose
    private String thousandsSeparator;
    @SerializedName("database_name")
    @Expose
    private String databaseName;

    /**
     * Firebase needs a no-argument constructor to create instances when reading.
     */
    public Country() {
    }

    public Country(String id, String flagUrl, boolean isActive, Map<String, String> name, Map<String, String> levelOneName,
                   Map<String, String> levelTwoName, String currency, int decimalPointDigits, String decimalSeparator,
                   String thousandsSeparator, String databaseName) {
        this.id = id;
        this.flagUrl = flagUrl;
        this.isActive = isActive;
        // id is assigned before setName, so the log lines that setName writes show this country's
        // id.
        setName(name);
        this.levelOneName = levelOneName;
        this.levelTwoName = levelTwoName;
        this.currency = currency;
        this.decimalPointDigits = decimalPointDigits;
        this.decimalSeparator = decimalSeparator;
        this.thousandsSeparator = thousandsSeparator;
        this.databaseName = databaseName;
    }

    /**
     * Copies field values only. The three name maps are the same objects as in the source, so
     * changing a map's entries through one Country shows in the other.
     */
    public Country(Country country) {
        this.id = country.id;
        this.flagUrl = country.flagUrl;
        this.isActive = country.isActive;
        setName(country.name);
        this.levelOneName = country.levelOneName;
        this.levelTwoName = country.levelTwoName;
        this.currency = country.currency;
        this.decimalPointDigits = country.decimalPointDigits;
        this.decimalSeparator = country.decimalSeparator;
        this.thousandsSeparator = country.thousandsSeparator;
        this.databaseName = country.databaseName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @PropertyName("flag_url")
    public String getFlagUrl() {
        return flagUrl;
    }

    @PropertyName("flag_url")
    public void setFlagUrl(String flagUrl) {
        this.flagUrl = flagUrl;
    }

    @PropertyName("is_active")
    public boolean isActive() {
        return isActive;
    }

    @PropertyName("is_active")
    public void setActive(boolean active) {
        isActive = active;
    }

    public Map<String, String> getName() {
        return name;
    }

    /**
     * Firebase calls this when it reads the name key, so displayedName follows each loaded or
     * replaced map. setDisplayedName can override it until name is set again.
     */
    public void setName(Map<String, String> name) {
        Log.e("CountryName", "CountryID = " + id + " | Name = " + name);
        this.name = name;
        this.displayedName = Utils.getPreferredLanguageText(name);
        Log.e("displayedName", "CountryID = " + id + " | displayedName = " + displayedName);
    }

    @PropertyName("level_one_name")
    public Map<String, String> getLevelOneName() {
        return levelOneName;
    }

    @PropertyName("level_one_name")
    public void setLevelOneName(Map<String, String> levelOneName) {
        this.levelOneName = levelOneName;
    }

    @PropertyName("level_two_name")
    public Map<String, String> getLevelTwoName() {
        return levelTwoName;
    }

    @PropertyName("level_two_name")
    public void setLevelTwoName(Map<String, String> levelTwoName) {
        this.levelTwoName = levelTwoName;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    @PropertyName("decimal_point_digits")
    public int getDecimalPointDigits() {
        return decimalPointDigits;
    }

    @PropertyName("decimal_point_digits")
    public void setDecimalPointDigits(int decimalPointDigits) {
        this.decimalPointDigits = decimalPointDigits;
    }

    @PropertyName("decimal_separator")
    public String getDecimalSeparator() {
        return decimalSeparator;
    }

    @PropertyName("decimal_separator")
    public void setDecimalSeparator(String decimalSeparator) {
        this.decimalSeparator = decimalSeparator;
    }

    @PropertyName("thousands_separator")
    public String getThousandsSeparator() {
        return thousandsSeparator;
    }

    @PropertyName("thousands_separator")
    public void setThousandsSeparator(String thousandsSeparator) {
        this.thousandsSeparator = thousandsSeparator;
    }

    @PropertyName("database_name")
    public String getDatabaseName() {
        return databaseName;
    }

    @PropertyName("database_name")
    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    @Exclude
    public String getDisplayedName() {
        return displayedName;
    }

    @Exclude
    public void setDisplayedName(String displayedName) {
        this.displayedName = displayedName;
    }

    /**
     * Orders by displayedName with String.compareTo, which is case-sensitive: "Chile" sorts before
     * "Denmark", but "chile" sorts after both because lowercase letters follow uppercase ones. The
     * argument must be a Country, and this object's displayedName must be non-null.
     */
    @Override
    public int compareTo(Object o) {
        return displayedName.compareTo(((Country) o).getDisplayedName());
    }

    /**
     * Only id is compared. id must be non-null on this object, or the call throws.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Country country = (Country) o;
        return id.equals(country.id);
    }

    /**
     * Hashes id alone to match equals, so a Country behaves as a map key or set member by id.
     */
    @Override
    public int hashCode() {
        return id.hashCode();
    }

    /**
     * Serializes every field, including displayedName, to JSON with a default Gson instance.
     */
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
