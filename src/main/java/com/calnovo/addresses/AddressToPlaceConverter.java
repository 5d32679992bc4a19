/*
 * Builds a Place from an Android Address and separately supplied coordinates. The description
 * comes from the first two address lines, and the city and country come from the address's
 * locality and country name.
 */
package com.calnovo.addresses;

import android.location.Address;

import com.calnovo.entity.MapCoordinates;
import com.calnovo.entity.Place;

/**
 * Converts Address to Place
 */
public class AddressToPlaceConverter {

    public Place addressToPlace(Address address, double lat, double lon) {
        Place place = new Place();

        MapCoordinates mapCoordinates = new MapCoordinates();
        mapCoordinates.setLatitude(lat);
        mapCoordinates.setLongitude(lon);
        place.setMapCoordinates(mapCoordinates);

        String userCurrentAddresssLine1 = (address.getAddressLine(0));
        String userCurrentAddresssLine2 = "";

        if (address.getMaxAddressLineIndex() >= 1) {
            userCurrentAddresssLine2 = ", " + address.getAddressLine(1);
        }

        String description = userCurrentAddresssLine1 + userCurrentAddresssLine2;
        String userCurrentCountry = address.getCountryName();
        String userCurrentCity = address.getLocality();

        place.setDescription(description);
        place.setUserCurrentCity(userCurrentCity);
        place.setUserCurrentCountry(userCurrentCountry);

        return place;

    }
}
