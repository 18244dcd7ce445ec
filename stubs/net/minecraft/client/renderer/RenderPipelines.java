// Stand-in for the game's render pipelines, written for this project: names only.
package net.minecraft.client.renderer;

public final class RenderPipelines {
    public record Pipeline(String name) {
    }

    public static final Pipeline GUI_TEXTURED = new Pipeline("gui_textured");

    private RenderPipelines() {
    }
}
