/*
 * Client-only final class with no members; its private constructor blocks instantiation.
 */
package org.evsario.screentext.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class HexColorTextRendererMixin {
    private HexColorTextRendererMixin() {
    }
}
