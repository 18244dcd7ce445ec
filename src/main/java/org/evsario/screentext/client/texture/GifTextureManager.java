/*
 * Loads GIF files into Minecraft textures and picks the frame to draw for a given time.
 * getOrLoadGif resolves a path through classpath assets, resource packs, the config folder and the
 * raw filesystem, then decodes it with ImageIO. Each frame is composed onto a shared canvas
 * following the GIF disposal rules and registered as its own dynamic texture. The resulting
 * GifAnimation is cached per path, a failed path is remembered so it is not read again, and
 * clearCache releases the registered textures and empties every cache. Loading runs only on the
 * client thread; on any other thread the lookup returns null without caching.
 */
package org.evsario.screentext.client.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.evsario.screentext.client.compat.ScreenTextCompat;

/**
 * Manager para texturas GIF animadas.
 * Separa cada frame del GIF como una textura individual.
 */
public class GifTextureManager {
    
    /**
     * Loaded animations are keyed by the exact path string callers pass in, so two spellings of
     * the same file load it twice.
     */
    private static final Map<String, GifAnimation> GIF_CACHE = new ConcurrentHashMap<>();
    /**
     * Width and height after any downscaling, filled only when a load succeeds.
     */
    private static final Map<String, int[]> DIMENSION_CACHE = new ConcurrentHashMap<>();
    /**
     * Every frame id registered with the texture manager. clearCache releases these, and
     * loadGifFromPath checks this set to detect id collisions between paths.
     */
    private static final Set<Identifier> REGISTERED_TEXTURES = new HashSet<>();
    /** Paths conocidos como no cargables; evita reintentos de I/O por frame si un .gif falta o está corrupto. */
    private static final Set<String> FAILED_PATHS = ConcurrentHashMap.newKeySet();
    
    /**
     * Frame ids with their delays in milliseconds and the composed size; a frame is chosen by
     * walking the cumulative delays.
     */
    public static class GifAnimation {
        private final List<Identifier> frameTextures;
        private final List<Integer> frameDelays;
        private final int totalDuration;
        private final int width;
        private final int height;
        
        public GifAnimation(List<Identifier> frameTextures, List<Integer> frameDelays, int width, int height) {
            this.frameTextures = frameTextures;
            this.frameDelays = frameDelays;
            this.width = width;
            this.height = height;
            
            int total = 0;
            for (int delay : frameDelays) {
                total += delay;
            }
            // A zero sum falls back to 1000 ms so the modulo in the frame lookups never divides by
            // zero.
            this.totalDuration = total > 0 ? total : 1000;
        }
        
        public Identifier getCurrentFrame(final long currentTimeMs) {
            return getCurrentFrame(currentTimeMs, 1.0f, true);
        }

        /**
         * Takes an absolute time rather than an elapsed one. Example with delays 100, 100 and 200
         * (total 400) and time 950: looping gives 950 % 400 = 150, which is past 100 but under
         * 200, so the second frame. Without looping the time is held at 399, which selects the
         * last frame. Speed is clamped to 0..2, and 0 freezes on the first frame.
         */
        public Identifier getCurrentFrame(final long currentTimeMs, final float speed, final boolean loop) {
            if (frameTextures.isEmpty()) return null;
            if (frameTextures.size() == 1) return frameTextures.get(0);

            final float clampedSpeed = clampSpeed(speed);
            final long scaledTime = clampedSpeed <= 0.0f ? 0L : (long) (currentTimeMs * clampedSpeed);
            final long cycleTime = loop ? (scaledTime % totalDuration) : Math.min(scaledTime, totalDuration - 1L);

            long accumulatedTime = 0;
            for (int i = 0; i < frameTextures.size(); i++) {
                accumulatedTime += frameDelays.get(i);
                if (cycleTime < accumulatedTime) {
                    return frameTextures.get(i);
                }
            }

            return frameTextures.get(frameTextures.size() - 1);
        }
        
        public Identifier getCurrentFrameRelative(final long startTimeMs) {
            return getCurrentFrameRelative(startTimeMs, 1.0f, true);
        }

        /**
         * Same walk as getCurrentFrame but measured from startTimeMs, so each caller's animation
         * begins at its first frame. A start time in the future counts as zero elapsed.
         */
        public Identifier getCurrentFrameRelative(final long startTimeMs, final float speed, final boolean loop) {
            if (frameTextures.isEmpty()) return null;
            if (frameTextures.size() == 1) return frameTextures.get(0);

            long elapsedTime = System.currentTimeMillis() - startTimeMs;
            if (elapsedTime < 0) elapsedTime = 0;
            final float clampedSpeed = clampSpeed(speed);
            final long scaledElapsedTime = clampedSpeed <= 0.0f ? 0L : (long) (elapsedTime * clampedSpeed);

            final long cycleTime = loop ? (scaledElapsedTime % totalDuration) : Math.min(scaledElapsedTime, totalDuration - 1L);

            long accumulatedTime = 0;
            for (int i = 0; i < frameTextures.size(); i++) {
                accumulatedTime += frameDelays.get(i);
                if (cycleTime < accumulatedTime) {
                    return frameTextures.get(i);
                }
            }

            return frameTextures.get(frameTextures.size() - 1);
        }

        public int getWidth() { return width; }
        public int getHeight() { return height; }
        public int getTotalDuration() { return totalDuration; }
        public int getFrameCount() { return frameTextures.size(); }
        public boolean isAnimated() { return frameTextures.size() > 1; }

        /**
         * An empty or single-frame animation counts as finished at once, while speed 0 never
         * finishes. Otherwise it is done once the scaled elapsed time reaches the total duration.
         */
        public boolean hasFinished(final long startTimeMs, final float speed) {
            if (frameTextures.size() <= 1) return true;
            final float clampedSpeed = clampSpeed(speed);
            if (clampedSpeed <= 0.0f) return false;
            final long elapsedTime = Math.max(0L, System.currentTimeMillis() - startTimeMs);
            return (long) (elapsedTime * clampedSpeed) >= totalDuration;
        }

        private static float clampSpeed(final float speed) {
            return Math.max(0.0f, Math.min(2.0f, speed));
        }
    }
    
    /**
     * Case-insensitive check on the extension only; the file is not opened.
     */
    public static boolean isGifPath(String path) {
        return path != null && path.toLowerCase().endsWith(".gif");
    }
    
    /**
     * Obtiene o carga un GIF de forma segura. Solo carga en el hilo principal
     * porque crea texturas de OpenGL.
     */
    public static GifAnimation getOrLoadGif(String gifPath) {
        // The checks run cheapest first: remembered failures, then the cache, then the client and
        // thread checks that loading needs.
        if (gifPath == null || gifPath.isEmpty()) return null;
        if (FAILED_PATHS.contains(gifPath)) return null; // ya falló antes, no reintentar
        GifAnimation cached = GIF_CACHE.get(gifPath);
        if (cached != null) return cached;
        
        final Minecraft client = Minecraft.getInstance();
        if (client == null) {
            return null;
        }
        
        // Off the client thread the path is not marked failed, so a later call on the client
        // thread can still load it.
        if (!client.isSameThread()) {
            return null;
        }
        
        try {
            GifAnimation animation = loadGifFromPath(gifPath);
            if (animation != null) {
                GIF_CACHE.put(gifPath, animation);
            } else {
                // El GIF no se pudo cargar (archivo no encontrado, formato malformado, etc.).
                // Lo memorizamos para no reintentar en cada frame.
                FAILED_PATHS.add(gifPath);
            }
            return animation;
        } catch (Exception e) {
            System.err.println("[ScreenText] Error loading GIF: " + gifPath + " - " + e.getMessage());
            e.printStackTrace();
            FAILED_PATHS.add(gifPath);
            return null;
        }
    }
    
    public static boolean isLoaded(String gifPath) {
        return gifPath != null && GIF_CACHE.containsKey(gifPath);
    }
    
    /**
     * Carga el GIF y lo separa en frames individuales, cada uno como textura separada.
     */
    private static GifAnimation loadGifFromPath(String gifPath) throws Exception {
        // Resolution order, first match wins. For assets/screentext/ paths it tries the mod's own
        // classpath, then any file under resourcepacks, up to 8 levels deep, whose path ends with
        // gifPath. Next come the classpath location from parseResourcePath, the config folder,
        // resourcepacks/<path>, and finally the path as a file on disk. A null result means
        // nothing was found or decoded, and getOrLoadGif then marks the path failed.
        InputStream inputStream = null;
        
        // Cascade de resolución: primero assets propios, luego recursos vanilla/mods, luego filesystem.
        if (gifPath.startsWith("assets/screentext/")) {
            final String resourcePath = gifPath.substring("assets/".length());
            inputStream = GifTextureManager.class.getResourceAsStream("/assets/" + resourcePath);
            if (inputStream == null) {
                final Minecraft client = Minecraft.getInstance();
                if (client != null) {
                    final Path rpPath = Path.of("resourcepacks");
                    if (Files.exists(rpPath)) {
                        try (final Stream<Path> stream = Files.walk(rpPath, 8)) {
                            final var found = stream
                                .filter(p -> p.toString().replace("\\", "/").endsWith(gifPath))
                                .findFirst();
                            if (found.isPresent()) inputStream = Files.newInputStream(found.get());
                        }
                    }
                }
            }
        }
        if (inputStream == null) {
            final String resourcePath = parseResourcePath(gifPath);
            inputStream = GifTextureManager.class.getResourceAsStream("/" + resourcePath);
        }
        
        if (inputStream == null) {
            final Minecraft client = Minecraft.getInstance();
            if (client != null) {
                // "screentext:textures/x.gif" maps to config/screentext/textures/x.gif; any other
                // "screentext:" path tries the textures folder and then the gifs folder.
                if (gifPath.startsWith("screentext:textures/")) {
                    final String relativePath = gifPath.substring("screentext:textures/".length());
                    Path configPath = Path.of("config/screentext/textures/" + relativePath);
                    if (Files.exists(configPath)) inputStream = Files.newInputStream(configPath);
                } else if (gifPath.startsWith("screentext:")) {
                    final String relativePath = gifPath.substring("screentext:".length());
                    Path configPath = Path.of("config/screentext/textures/" + relativePath);
                    if (!Files.exists(configPath)) configPath = Path.of("config/screentext/gifs/" + relativePath);
                    if (Files.exists(configPath)) inputStream = Files.newInputStream(configPath);
                }
                
                // Falls back to the bare file name, so "foo/bar/cat.gif" can be found as
                // config/screentext/gifs/cat.gif and then under textures.
                if (inputStream == null) {
                    Path configPath = Path.of("config/screentext/gifs/" + getFileName(gifPath));
                    if (Files.exists(configPath)) inputStream = Files.newInputStream(configPath);
                }
                if (inputStream == null) {
                    Path configTexPath = Path.of("config/screentext/textures/" + getFileName(gifPath));
                    if (Files.exists(configTexPath)) inputStream = Files.newInputStream(configTexPath);
                }
                
                if (inputStream == null) {
                    Path rpPath = Path.of("resourcepacks/" + gifPath);
                    if (Files.exists(rpPath)) inputStream = Files.newInputStream(rpPath);
                }
                
                if (inputStream == null) {
                    Path absolutePath = Path.of(gifPath);
                    if (Files.exists(absolutePath)) inputStream = Files.newInputStream(absolutePath);
                }
            }
        }
        
        if (inputStream == null) {
            System.err.println("[ScreenText] GIF not found: " + gifPath);
            return null;
        }
        
        // Both streams are closed when decoding ends, including on the early returns.
        try (InputStream source = inputStream; ImageInputStream imageStream = ImageIO.createImageInputStream(source)) {
            Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("gif");
            if (!readers.hasNext()) {
                System.err.println("[ScreenText] No GIF reader available");
                return null;
            }
            
            ImageReader reader = readers.next();
            reader.setInput(imageStream);
            
            // Passing true makes the reader scan the stream for the frame count instead of
            // answering -1 when a search is needed.
            int numFrames = reader.getNumImages(true);
            if (numFrames == 0) {
                reader.dispose();
                return null;
            }
            
            // The first decoded frame fixes the canvas size for every frame.
            BufferedImage firstFrame = reader.read(0);
            int width = firstFrame.getWidth();
            int height = firstFrame.getHeight();
            
            float scaleFactor = 1.0f;
            
            // Límite de resolución máxima permitida
            final int MAX_GIF_RESOLUTION = 1024; 
            
            // Example: 2048x1536 gives a factor of min(0.5, 0.667) = 0.5, so 1024x768; every frame
            // and its offsets are scaled by the same factor. The logged original size is recovered
            // by dividing back and may differ by rounding.
            if (width > MAX_GIF_RESOLUTION || height > MAX_GIF_RESOLUTION) {
                // Calcular factor para que ningún borde exceda los 1024px
                scaleFactor = Math.min((float) MAX_GIF_RESOLUTION / width, (float) MAX_GIF_RESOLUTION / height);
                
                width = Math.round(width * scaleFactor);
                height = Math.round(height * scaleFactor);
                System.err.println("[ScreenText] GIF optimized from " + (int)(width/scaleFactor) + "x" + (int)(height/scaleFactor) + " to " + width + "x" + height);
            }

            // Límite de frames por GIF.
            final int MAX_PRELOAD_FRAMES = 230;
            // Frames beyond the 230th are never decoded, so a longer GIF stops early and its total
            // duration covers only the kept frames.
            int actualFramesToPreload = Math.min(numFrames, MAX_PRELOAD_FRAMES);

            System.err.println("[ScreenText] GIF loading: " + numFrames + " total frames");
            
            BufferedImage canvas = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = canvas.createGraphics();
            
            List<BufferedImage> composedFrames = new ArrayList<>();
            List<Integer> delays = new ArrayList<>();
            
            // Characters other than letters, digits, underscore and slash become underscores, so
            // "screentext:gifs/My-Cat.gif" gives "screentext_gifs/my_cat_gif".
            String baseId = gifPath.replaceAll("[^a-zA-Z0-9_/]", "_").toLowerCase();
            // Otro GIF cuya ruta da el mismo id conserva sus frames; a este se le añade el hash de su ruta.
            if (REGISTERED_TEXTURES.contains(ScreenTextCompat.id("screentext", "gif/" + baseId + "_frame0"))) {
                baseId += "_" + Integer.toHexString(gifPath.hashCode());
            }
            
            // Procesar los frames hasta el límite
            for (int i = 0; i < actualFramesToPreload; i++) {
                BufferedImage frame = reader.read(i);
                
                // Escalar el frame con el mismo factor que el GIF completo
                if (scaleFactor < 1.0f) {
                    int scaledWidth = Math.round(frame.getWidth() * scaleFactor);
                    int scaledHeight = Math.round(frame.getHeight() * scaleFactor);
                    
                    BufferedImage scaledFrame = new BufferedImage(scaledWidth, scaledHeight, BufferedImage.TYPE_INT_ARGB);
                    Graphics2D scaleG2d = scaledFrame.createGraphics();
                    scaleG2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                    scaleG2d.drawImage(frame, 0, 0, scaledWidth, scaledHeight, null);
                    scaleG2d.dispose();
                    
                    frame = scaledFrame;
                }
                
                // Defaults used when metadata is missing or fails to parse: a top-left offset, a
                // 100 ms delay and no disposal.
                int frameX = 0;
                int frameY = 0;
                int delay = 100;
                String disposalMethod = "none";
                
                try {
                    IIOMetadata metadata = reader.getImageMetadata(i);
                    String metaFormatName = metadata.getNativeMetadataFormatName();
                    IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(metaFormatName);
                    
                    IIOMetadataNode imgDescr = getNode(root, "ImageDescriptor");
                    if (imgDescr != null) {
                        String left = imgDescr.getAttribute("imageLeftPosition");
                        String top = imgDescr.getAttribute("imageTopPosition");
                        if (left != null && !left.isEmpty()) frameX = (int)(Integer.parseInt(left) * scaleFactor);
                        if (top != null && !top.isEmpty()) frameY = (int)(Integer.parseInt(top) * scaleFactor);
                    }
                    
                    IIOMetadataNode gce = getNode(root, "GraphicControlExtension");
                    if (gce != null) {
                        String delayStr = gce.getAttribute("delayTime");
                        if (delayStr != null && !delayStr.isEmpty()) {
                            // GIF stores delays in hundredths of a second, so 7 becomes 70 ms; a
                            // zero delay is read as 100 ms.
                            delay = Integer.parseInt(delayStr) * 10;
                            if (delay <= 0) delay = 100;
                        }
                        
                        String disposal = gce.getAttribute("disposalMethod");
                        if (disposal != null) {
                            disposalMethod = disposal;
                        }
                    }
                } catch (Exception e) {
                }
                
                // El canvas antes de este frame, para restoreToPrevious
                Raster previous = "restoreToPrevious".equals(disposalMethod) ? canvas.getData() : null;
                // Drawing over the canvas keeps the pixels left by earlier frames, so a frame that
                // covers only part of the image shows on top of them.
                g2d.drawImage(frame, frameX, frameY, null);
                
                // A copy is taken because the canvas keeps changing; storing the canvas itself
                // would make every entry show its final state.
                BufferedImage composedFrame = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                Graphics2D fg = composedFrame.createGraphics();
                fg.drawImage(canvas, 0, 0, null);
                fg.dispose();
                
                composedFrames.add(composedFrame);
                delays.add(delay);
                
                // Disposal is applied after the copy, so this frame shows in full while the next
                // one starts from the cleared or restored canvas. Background disposal clears the
                // frame rectangle to transparent, and the composite is then set back so later
                // draws blend normally.
                if ("restoreToBackgroundColor".equals(disposalMethod)) {
                    g2d.setComposite(AlphaComposite.Clear);
                    g2d.fillRect(frameX, frameY, frame.getWidth(), frame.getHeight());
                    g2d.setComposite(AlphaComposite.SrcOver);
                } else if ("restoreToPrevious".equals(disposalMethod)) {
                    canvas.setData(previous);
                }
            }
            
            g2d.dispose();
            reader.dispose();
            
            // Subir todos los frames válidos a texturas independientes
            List<Identifier> textureIds = new ArrayList<>();
            // A frame whose registration fails is left out, and if none succeed the load returns
            // null.
            for (int i = 0; i < composedFrames.size(); i++) {
                BufferedImage frame = composedFrames.get(i);
                Identifier textureId = registerFrameTexture(frame, baseId, i);
                if (textureId != null) {
                    textureIds.add(textureId);
                    REGISTERED_TEXTURES.add(textureId);
                }
            }
            
            if (textureIds.isEmpty()) {
                return null;
            }
            
            GifAnimation animation = new GifAnimation(textureIds, delays, width, height);
            DIMENSION_CACHE.put(gifPath, new int[]{width, height});
            
            return animation;
        }
    }
    
    /**
     * Depth-first search that returns the first node, at any depth, whose name matches
     * case-insensitively.
     */
    private static IIOMetadataNode getNode(IIOMetadataNode root, String nodeName) {
        int numChildren = root.getLength();
        for (int i = 0; i < numChildren; i++) {
            if (root.item(i) instanceof IIOMetadataNode node) {
                if (node.getNodeName().equalsIgnoreCase(nodeName)) {
                    return node;
                }
                // Recursive search in nested nodes
                IIOMetadataNode found = getNode(node, nodeName);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
    
    /**
     * Copies the image pixel by pixel into a NativeImage through ScreenTextCompat, wraps it in a
     * dynamic texture and registers it as screentext:gif/<baseId>_frame<index>. Any exception is
     * logged and gives null.
     */
    private static Identifier registerFrameTexture(BufferedImage image, String baseId, int frameIndex) {
        try {
            final Minecraft client = Minecraft.getInstance();
            if (client == null) return null;
            
            NativeImage nativeImage = new NativeImage(image.getWidth(), image.getHeight(), true);
            
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    int argb = image.getRGB(x, y);
                    ScreenTextCompat.setNativeImageColorArgb(nativeImage, x, y, argb);
                }
            }
            
            DynamicTexture texture = ScreenTextCompat.nativeImageBackedTexture(nativeImage);
            
            Identifier id = ScreenTextCompat.id("screentext", "gif/" + baseId + "_frame" + frameIndex);
            client.getTextureManager().register(id, texture);
            
            return id;
        } catch (Exception e) {
            System.err.println("[ScreenText] Error registering GIF frame texture: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Maps a path to a classpath location. "assets/..." stays as is, and "ns:path" becomes
     * "assets/ns/path". A path whose first segment holds only lowercase letters, digits,
     * underscore, dot or dash gets just "assets/" in front. Anything else, such as "x.gif" or
     * "Foo/x.gif", goes under assets/minecraft/.
     */
    private static String parseResourcePath(String path) {
        if (path.startsWith("assets/")) return path;
        if (path.contains(":")) {
            String[] parts = path.split(":", 2);
            return "assets/" + parts[0] + "/" + parts[1];
        }
        // Si ya trae namespace (ej. minecraft/gui/... o screentext/...), no le prefijamos minecraft.
        int slashIndex = path.indexOf('/');
        if (slashIndex > 0) {
            String namespace = path.substring(0, slashIndex);
            if (namespace.matches("[a-z0-9_.-]+")) {
                return "assets/" + path;
            }
        }
        return "assets/minecraft/" + path;
    }
    
    /**
     * Takes the text after the last slash or backslash, or the whole path when there is none.
     */
    private static String getFileName(String path) {
        int lastSlash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return lastSlash >= 0 ? path.substring(lastSlash + 1) : path;
    }
    
    /**
     * Releases every registered frame texture, ignoring per-texture errors, then empties all
     * caches. Clearing FAILED_PATHS means paths that failed before are tried again on the next
     * lookup.
     */
    public static void clearCache() {
        final Minecraft client = Minecraft.getInstance();
        if (client != null) {
            for (Identifier id : REGISTERED_TEXTURES) {
                try {
                    client.getTextureManager().release(id);
                } catch (Exception e) {
                    // Ignore
                }
            }
        }
        REGISTERED_TEXTURES.clear();
        GIF_CACHE.clear();
        DIMENSION_CACHE.clear();
        FAILED_PATHS.clear();
    }
    
    /**
     * Uses the absolute-time lookup at normal speed with looping, so every caller of one GIF sees
     * the same frame at the same moment; any exception gives null.
     */
    public static Identifier getCurrentFrameId(String gifPath) {
        try {
            GifAnimation animation = getOrLoadGif(gifPath);
            if (animation == null) return null;
            return animation.getCurrentFrame(System.currentTimeMillis());
        } catch (Exception e) {
            return null;
        }
    }
    
    public static GifAnimation getGifAnimation(String gifPath) {
        return getOrLoadGif(gifPath);
    }
    
    /**
     * Reads without loading, so it returns dimensions only after a successful load and null
     * otherwise.
     */
    public static int[] getCachedDimensions(String gifPath) {
        if (gifPath == null || gifPath.isEmpty()) return null;
        return DIMENSION_CACHE.get(gifPath);
    }
    
    /**
     * Animations stay cached, so their dimensions are not refilled until they are loaded again
     * after clearCache.
     */
    public static void clearDimensionCache() {
        DIMENSION_CACHE.clear();
    }
}
