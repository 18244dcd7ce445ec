// Stand-in for the game's in-game GUI, written for this project: holds whether the HUD is hidden.
package net.minecraft.client.gui;

public class Gui {
    public final Hud hud = new Hud();

    public static class Hud {
        private boolean hidden;

        public boolean isHidden() {
            return hidden;
        }

        public void setHidden(boolean hidden) {
            this.hidden = hidden;
        }
    }
}
