package scene.landscape;

import house.HousePart;

import sprite.SpritePart;

import stage.LandscapePart;

public final class Hill2Landscape extends LandscapePart {
    public Hill2Landscape(float distance) {
        super("hill2", null, 2, null);
        setDistance(distance);
        setViewDistance(distance);

        SpritePart body = new SpritePart("body", distance);
        body.locked = true;

        // This hill reuses house2 but here it comes first, followed by house3 with four windows.
        HousePart firstHouse = new HousePart("house2", distance, null, 4, null);
        firstHouse.getWindows().add("w1");
        firstHouse.getWindows().add("w2");
        addChild(firstHouse);

        HousePart secondHouse = new HousePart("house3", distance, null, 4, null);
        secondHouse.getWindows().add("w1");
        secondHouse.getWindows().add("w2");
        secondHouse.getWindows().add("w3");
        secondHouse.getWindows().add("w4");
        addChild(secondHouse);

        // The body is added after both houses, as in Hill1Landscape.
        addChild(body);
    }
}
