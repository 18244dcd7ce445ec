/*
 * Common mod initializer whose startup hook does no work.
 */
package org.evsario.screentext;

import net.fabricmc.api.ModInitializer;

public class Screentext implements ModInitializer {
    
    @Override
    public void onInitialize() {
    }
}
