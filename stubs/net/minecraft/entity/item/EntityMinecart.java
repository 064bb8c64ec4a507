package net.minecraft.entity.item;

import net.minecraft.entity.Entity;

/**
 * Stand-in for the game's minecart, not the game: the class that the coremod patches as it loads.
 */
public class EntityMinecart extends Entity {

    public double getMaxSpeed() {
        return 0.4D;
    }

    /**
     * Does nothing here, unlike the game, whose minecart moves along rails on update.
     */
    @Override
    public void onUpdate() {
    }
}
