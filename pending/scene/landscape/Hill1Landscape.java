package scene.landscape;

import house.HousePart;

import sprite.SpritePart;

import stage.LandscapePart;

public final class Hill1Landscape extends LandscapePart {
    /**
     * The same distance is used for the landscape itself, its view and every child part.
     */
    public Hill1Landscape(float distance) {
        super("hill1", null, 2, null);
        setDistance(distance);
        setViewDistance(distance);

        SpritePart body = new SpritePart("body", distance);
        // The body sprite is locked, unlike the house parts.
        body.locked = true;

        HousePart firstHouse = new HousePart("house1", distance, null, 4, null);
        firstHouse.getWindows().add("w1");
        firstHouse.getWindows().add("w2");
        // Houses are added before the body, so their child order comes first.
        addChild(firstHouse);

        HousePart secondHouse = new HousePart("house2", distance, null, 4, null);
        secondHouse.getWindows().add("w1");
        secondHouse.getWindows().add("w2");
        addChild(secondHouse);

        // The body is added last, after both houses.
        addChild(body);
    }
}
