/*
 * Holds a parsed geocoding reply that Gson fills from the "results" and "status" keys. buildResult
 * turns the result list into android.location.Address objects. For each Result it walks every
 * component and every type tag on it, keeps the names of the tags it knows, then copies them and
 * the result's geometry coordinates into a new Address. buildResult never reads status, so callers
 * check it themselves.
 */
package com.welmeria.app.geo.model;

import android.location.Address;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Response {

    @SerializedName("results")
    private List<Result> results;

    @SerializedName("status")
    private String status;

    public List<Result> getResults() {
        return this.results;
    }

    public void setResults(List<Result> results) {
        this.results = results;
    }

    public String getStatus() {
        return this.status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Returns null, not an empty list, when results is null or empty; otherwise one Address per
     * Result, in the same order.
     */
    public List<Address> buildResult(){
        List<Address> result = null;

        if (this.results!=null && this.results.size()>0){
            result = new ArrayList<>();

            for (Result item : this.results) {
                // These locals reset for each Result, so a tag missing from one result leaves that
                // field null instead of carrying over the previous result's value.
                String calle = null;
                String altura = null;
                String ciudad = null;
                String paisCorto = null;
                String paisLargo = null;
                String codPostal = null;
                Address address = new Address(null);
                for (Component comp : item.getComponents()) {
                    // A component may list several type tags, and each one is tested against every
                    // known name; if two components share a tag, the later one wins.
                    for (String tipo : comp.getTypes()) {
                        if (TextUtils.equals(tipo,"route")){
                            calle = comp.getLongName();
                        } if (TextUtils.equals(tipo,"locality")){
                            ciudad = comp.getLongName();
                        } if (TextUtils.equals(tipo,"country")){
                            paisLargo = comp.getLongName();
                            // Country is the only tag that fills two fields: the long name gives
                            // the country name and the short name gives the country code.
                            paisCorto = comp.getShortName();
                        } if (TextUtils.equals(tipo,"postal_code")){
                            codPostal = comp.getLongName();
                        }
                        if (TextUtils.equals(tipo,"street_number")){
                            altura = comp.getLongName();
                        }

                    }
                }
                // Only one address line is set. Example: route "Main St" with street_number "12"
                // gives "Main St, 12"; with no number it gives "Main St, "; with no route, only the
                // number, if any.
                address.setAddressLine(0, (calle != null ? calle + ", " : "") + ( altura != null ? altura : "" )  );
                address.setLocality(ciudad);
                address.setCountryCode(paisCorto);
                address.setCountryName(paisLargo);
                address.setPostalCode(codPostal);
                address.setLatitude(item.getGeometry().getLatitude());
                address.setLongitude(item.getGeometry().getLongitude());

                result.add(address);
            }
        }
        return result;
    }

}
