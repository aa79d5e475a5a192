/*
 * Builds the "hill2" landscape part, using the given distance as both its distance and its view
 * distance. It holds "house2" with windows w1 and w2, "house3" with windows w1 to w4, and a locked
 * sprite "body" that is added last.
 */
package scene.landscape;

import house.HousePart;

import parts.SpritePart;

import landscape.LandscapePart;

public final class Hill2Landscape extends LandscapePart {
    public Hill2Landscape(float distance) {
        super("hill2");
        setDistance(distance);
        setViewDistance(distance);

        SpritePart body = new SpritePart("body", distance);
        body.locked = true;

        HousePart firstHouse = new HousePart("house2", distance);
        firstHouse.getWindows().add("w1");
        firstHouse.getWindows().add("w2");
        add(firstHouse);

        HousePart secondHouse = new HousePart("house3", distance);
        secondHouse.getWindows().add("w1");
        secondHouse.getWindows().add("w2");
        secondHouse.getWindows().add("w3");
        secondHouse.getWindows().add("w4");
        add(secondHouse);

        add(body);
    }
}
