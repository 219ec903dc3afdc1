// Stand-in of the game's camera perspectives.
package net.minecraft.client;

public enum CameraType { FIRST_PERSON, THIRD_PERSON_BACK, THIRD_PERSON_FRONT }
