package net.minecraft.entity.player;

import net.minecraft.entity.Entity;

/**
 * Stand-in for the game's player, not the game: a rider that the mod counts as a player.
 */
public class EntityPlayer extends Entity {
}
