/*
 * Checks DelayTextProcessor.process, which takes raw text with delay tags, a start time in
 * milliseconds and a count of tokens already counted, and returns the revealed text, a completion
 * flag and the number of visible tokens. It also checks that a sound is printed only for tokens
 * revealed past that count.
 */
package org.evsario.screentext.client.text;

import static org.evsario.screentext.client.text.DelayTextProcessor.process;
import static org.evsario.screentext.TestGame.printed;
import static org.junit.jupiter.api.Assertions.*;

import org.evsario.screentext.TestGame;
import org.evsario.screentext.client.text.DelayTextProcessor.Result;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DelayRulesTest {
    private long now;

    @BeforeEach
    void fresh() throws Exception {
        TestGame.fresh();
        // now is read after the reset, so each start time of now - n means about n ms have passed.
        // The gaps in the tests, such as 120 against the 100 and 200 ms marks, leave room for the
        // clock to move on during the test.
        now = System.currentTimeMillis();
    }

    /** Each visible token waits the tag's ticks; colour tokens and line breaks cost no delay. */
    @Test
    void revealsVisibleTokensOneDelayApart() {
        String raw = "{\"delay:2\"}#FF0000A/nB{\"d:0\"}CD";
        // At 50 ms a tick, 120 ms is past A's 100 ms mark but short of B's 200 ms mark.
        Result part = process(raw, now - 120, 0);
        assertEquals("#FF0000A/n", part.text, "tags dropped; A after 2 ticks (100 ms), B not before 200 ms");
        assertFalse(part.complete);
        assertEquals(1, part.visibleCount);
        // B shows at 200 ms, and then d:0 makes C and D follow it with no wait. The colour code
        // and /n are not among the 4 counted tokens.
        Result all = process(raw, now - 210, 0);
        assertEquals("#FF0000A/nBCD", all.text, "after B a zero delay shows the rest at once");
        assertTrue(all.complete);
        assertEquals(4, all.visibleCount);
        assertFalse(DelayTextProcessor.hasDelayTags("{\"icons/a.png\"}x"), "an image tag is no delay tag");
    }

    /** The sound plays once when tokens beyond the last counted one are revealed; the namespace defaults to minecraft. */
    @Test
    void soundPlaysOnlyForNewlyRevealedTokens() throws Exception {
        String raw = "{\"delay:1;sound:block.note_block.pling\"}AB";
        // At 1 tick, 60 ms passes A's 50 ms mark, and A lies beyond count 0, so exactly one sound
        // line is printed.
        assertEquals("sound: minecraft:block.note_block.pling volume 1.0", printed(() -> process(raw, now - 60, 0)).trim());
        assertEquals("", printed(() -> process(raw, now - 60, 1)).trim(), "A was already counted");
        assertEquals("", printed(() -> process(raw, now, 0)).trim(), "nothing revealed yet");
        // The short keys s and d work in either order, and a sound id that already has a namespace
        // is kept as given.
        assertEquals("sound: mod:ding volume 1.0", printed(() -> process("{\"s:mod:ding;d:1\"}A", now - 60, 0)).trim());
    }
}
