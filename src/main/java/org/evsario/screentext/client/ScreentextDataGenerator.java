/*
 * Client-only Fabric data-generation entrypoint that creates one pack through the supplied
 * generator.
 */
package org.evsario.screentext.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.datagen.v1.DataGeneratorEntrypoint;
import net.fabricmc.fabric.api.datagen.v1.FabricDataGenerator;

@Environment(EnvType.CLIENT)
public class ScreentextDataGenerator implements DataGeneratorEntrypoint {

    @Override
    public void onInitializeDataGenerator(FabricDataGenerator fabricDataGenerator) {
        // The returned pack is not kept and no providers are added to it.
        fabricDataGenerator.createPack();
    }
}
