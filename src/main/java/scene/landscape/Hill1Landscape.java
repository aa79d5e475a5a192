/*
 * Builds the "hill1" landscape part, using the given distance as both its distance and its view
 * distance. It holds "house1" and "house2", each with windows "w1" and "w2", and a locked sprite
 * "body" that is added after the houses.
 */
package scene.landscape;

import house.HousePart;

import parts.SpritePart;

import landscape.LandscapePart;

public final class Hill1Landscape extends LandscapePart {
    public Hill1Landscape(float distance) {
        super("hill1");
        setDistance(distance);
        setViewDistance(distance);

        SpritePart body = new SpritePart("body", distance);
        body.locked = true;

        HousePart firstHouse = new HousePart("house1", distance);
        firstHouse.getWindows().add("w1");
        firstHouse.getWindows().add("w2");
        add(firstHouse);

        HousePart secondHouse = new HousePart("house2", distance);
        secondHouse.getWindows().add("w1");
        secondHouse.getWindows().add("w2");
        add(secondHouse);

        add(body);
    }
}
