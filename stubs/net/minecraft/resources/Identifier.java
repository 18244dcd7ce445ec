// Stand-in for the game's namespaced id, written for this project: "namespace:path", with the
// namespace "minecraft" when none is given.
package net.minecraft.resources;

public record Identifier(String namespace, String path) {
    public static Identifier tryParse(String id) {
        if (id == null) return null;
        int colon = id.indexOf(':');
        String namespace = colon < 0 ? "minecraft" : id.substring(0, colon);
        String path = colon < 0 ? id : id.substring(colon + 1);
        if (namespace.isEmpty() || !namespace.matches("[a-z0-9_.-]+") || !path.matches("[a-z0-9_./-]*")) {
            return null;
        }
        return new Identifier(namespace, path);
    }

    public String getNamespace() {
        return namespace;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
