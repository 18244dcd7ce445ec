/*
 * Tells the server that a display of a given type and id has finished by sending one command
 * string, for example finished;timer;intro for type timer and id intro.
 */
package org.evsario.screentext.client;

public final class ClientCompletionNotifier {
    private ClientCompletionNotifier() {}

    public static void notifyFinished(String type, String id) {
        // Null or blank arguments return without sending anything.
        if (type == null || type.isBlank() || id == null || id.isBlank()) return;
        try {
            ScreenTextNetworking.sendCommandToServer("finished;" + type + ";" + id);
        } catch (IllegalStateException ignored) {
            // Client is not in a play session yet.
        } catch (Exception e) {
            // Any other send failure is only logged, so callers never see an exception.
            System.err.println("[ScreenText] Failed to notify finished " + type + " '" + id + "': " + e.getMessage());
        }
    }
}
