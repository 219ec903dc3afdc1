// Stand-in of the game's GPU texture formats.
package com.mojang.blaze3d;

public enum GpuFormat { RGBA8_UNORM }
