package net.minecraft.entity;

/**
 * Stand-in for the game's entity, not the game: only the members that the mod reaches by name.
 */
public class Entity {

    public Entity riddenByEntity;
    public double motionX;
    public double motionZ;

    public void onUpdate() {
    }
}
