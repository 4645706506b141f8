/*
 * Unit checks for the helper classes, called directly with no Android runtime. They cover channel
 * identities, provider root cleaning, guide name keys, themes, the sleep timer, subtitle offsets
 * and inputs, categories, search, the default Fox News choice, sports event filters and the device
 * vault's id and token rules. Each test builds its inputs inline, mostly through the channel
 * factory, and asserts exact outputs, so any change to a helper's format fails here as a string
 * mismatch. The subtitle test is the only one that writes files. The sleep timer test changes
 * static timer state and ends with the timer off.
 */
package com.ixsanor.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Rules of the small helper classes that the screens call. */
public class HelperRulesTest {
    /**
     * Gives each test a fresh directory that JUnit deletes afterwards; only the subtitle shift
     * test uses it.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Fixes the id and stream URL, so each test varies only the name, guide id and group.
     */
    private static Channel channel(String name, String tvgId, String group) {
        return new Channel("1", name, tvgId, "http://provider.test/live/u/p/1.ts", group);
    }

    @Test
    public void identityIsStableValidAndNeverAUrl() {
        // A non-empty guide id wins: the identity is "tvg:" plus that id, whatever the name says.
        assertEquals("tvg:foxnews.us", channel("Fox News HD", "foxnews.us", "News").identity());
        // With no guide id the name is folded instead. "US: Fox  News!" loses its punctuation,
        // doubled space and case, which gives "channel:us fox news".
        String byName = channel("US: Fox  News!", "", "News").identity();
        assertEquals("channel:us fox news", byName);
        // A null guide id behaves like an empty one, and the group plays no part, so the same
        // folded name gives the same identity.
        assertEquals(byName, channel("us fox news", null, "Other").identity());
        // A guide id that looks like a URL is ignored and the name is used, so the identity
        // carries no link.
        String fromUrlId = channel("Odd", "http://x/y", "").identity();
        assertEquals("channel:odd", fromUrlId);
        // The folded identity must pass both the lineup validator and the cloud snapshot
        // validator.
        assertTrue(PersonalLineup.valid(byName) && CloudSyncSnapshot.safeChannel(byName));
        // Even a name that reads like a query parameter yields an identity that the snapshot check
        // accepts.
        assertTrue(CloudSyncSnapshot.safeChannel(channel("token=abc", "", "").identity()));
        // A 300-letter name is cut so the whole identity, prefix included, is exactly 220
        // characters.
        assertEquals(220, channel(new String(new char[300]).replace('\0', 'a'), "", "").identity().length());
    }

    @Test
    public void cleanRootKeepsOnlySchemeHostAndPort() {
        // A missing scheme becomes http. The surrounding spaces, the path and the query are
        // dropped, and the port stays.
        assertEquals("http://iptv.example:8080", XtreamSource.cleanRoot(" iptv.example:8080/player_api.php?x=1 "));
        // Scheme and host are lower-cased, and the user info and trailing slash are dropped.
        assertEquals("https://iptv.example", XtreamSource.cleanRoot("HTTPS://user:pw@IPTV.example/"));
        // A scheme with no host yields an empty string rather than a bare scheme, the same as
        // empty input.
        assertEquals("", XtreamSource.cleanRoot("http://"));
        assertEquals("", XtreamSource.cleanRoot(""));
    }

    @Test
    public void epgKeyFoldsPrefixesAndQualityButRejectsTooShort() {
        // The country prefix, letter case and the HD quality word are folded away, so the
        // provider's name and the plain name give one key.
        assertEquals(EpgNameMatcher.key("Fox News"), EpgNameMatcher.key("US: FOX NEWS HD"));
        // After folding, "US: 7" is too short to be a key, so it comes back empty; null also gives
        // empty rather than throwing.
        assertEquals("", EpgNameMatcher.key("US: 7"));
        assertEquals("", EpgNameMatcher.key(null));
    }

    @Test
    public void themeLookupFallsBackToTheSharedClassic() {
        // An unknown id returns the very same classic instance, which assertSame checks by
        // reference.
        assertSame(CableTheme.of("classic"), CableTheme.of("nope"));
        assertSame(CableTheme.of("retro"), CableTheme.of("retro"));
        assertTrue(CableTheme.valid("retro"));
        // valid(null) returns false rather than throwing.
        assertFalse(CableTheme.valid(null));
    }

    @Test
    public void sleepTimerExpiresOnceAndStaysTriggeredUntilCleared() {
        // Times are passed in, so arming 15 minutes at 1000 ms needs no clock.
        SleepTimerPolicy.setMinutes(15, 1_000L);
        assertEquals(15 * 60_000L, SleepTimerPolicy.remaining(1_000L));
        // The deadline is 1000 + 900000 = 901000 ms; one millisecond before it, the timer has not
        // expired.
        assertFalse(SleepTimerPolicy.consumeExpired(1_000L + 15 * 60_000L - 1));
        assertTrue(SleepTimerPolicy.consumeExpired(1_000L + 15 * 60_000L));
        // A later check is false again, so expiry is reported only once, while wasTriggered stays
        // true until cleared.
        assertFalse(SleepTimerPolicy.consumeExpired(2_000_000L));
        assertFalse(SleepTimerPolicy.active());
        assertTrue(SleepTimerPolicy.wasTriggered());
        // Clearing the trigger, then arming and disarming with zero minutes, leaves nothing
        // active, nothing remaining and no trigger.
        SleepTimerPolicy.clearTrigger();
        SleepTimerPolicy.setMinutes(30, 0L);
        SleepTimerPolicy.setMinutes(0, 0L);
        assertFalse(SleepTimerPolicy.active());
        assertEquals(0L, SleepTimerPolicy.remaining(0L));
        assertFalse(SleepTimerPolicy.wasTriggered());
    }

    @Test
    public void srtShiftMovesEveryCueTimeFromTheOriginalAndStopsAtZero() throws Exception {
        File srt = folder.newFile("a_movie_1_0.srt");
        // There are two cues. The first starts near zero and has a time-like string in its text,
        // which must stay untouched; the second crosses the two-hour mark.
        Files.write(srt.toPath(), ("1\n00:00:00,300 --> 00:00:02,000\nHi 00:00:01,000\n\n"
                + "2\n01:59:59,800 --> 02:00:00,900\nBye\n").getBytes(StandardCharsets.UTF_8));
        File dir = folder.newFolder("out");
        // A shift of -500 ms clamps the first start (300 - 500) to zero, while its end goes from
        // 2000 to 1500. The timestamp in the cue text is left as it is.
        String earlier = new String(Files.readAllBytes(SrtOffset.shifted(srt, dir, -500).toPath()), StandardCharsets.UTF_8);
        assertTrue(earlier, earlier.contains("00:00:00,000 --> 00:00:01,500\nHi 00:00:01,000"));
        // Second cue: 01:59:59,800 - 500 = 01:59:59,300, and 02:00:00,900 - 500 = 02:00:00,400.
        assertTrue(earlier, earlier.contains("01:59:59,300 --> 02:00:00,400"));
        // The +1500 shift into the same folder starts from the source file, not the earlier copy:
        // 300 + 1500 = 1800 and 2000 + 1500 = 3500.
        String later = new String(Files.readAllBytes(SrtOffset.shifted(srt, dir, 1500).toPath()), StandardCharsets.UTF_8);
        assertTrue(later, later.contains("00:00:01,800 --> 00:00:03,500"));
        // The source file itself keeps its original times.
        assertTrue(srt.getName(), new String(Files.readAllBytes(srt.toPath()), StandardCharsets.UTF_8).contains("00:00:00,300"));
        // Offsets past the limit in either direction are clamped to plus or minus LIMIT_MS.
        assertEquals(SrtOffset.LIMIT_MS, SrtOffset.bound(99_000));
        assertEquals(-SrtOffset.LIMIT_MS, SrtOffset.bound(-99_000));
        // The display shows a sign and seconds with one decimal, so -500 becomes "-0.5 s".
        assertEquals("-0.5 s", SrtOffset.display(-500));
        assertEquals("+1.5 s", SrtOffset.display(1500));
    }

    @Test
    public void subtitleInputsAreCheckedBeforeAnyRequest() {
        // An IMDb id needs its "tt" prefix; the digits alone fail.
        assertTrue(EnglishSubtitleService.validImdb("tt0133093"));
        assertFalse(EnglishSubtitleService.validImdb("0133093"));
        assertFalse(EnglishSubtitleService.validKey("short"));
        assertEquals("a1b2_movie_42_0.srt", EnglishSubtitleService.safeFilename("a1b2", "movie_42", 0));
        // Dots and slashes each become an underscore. "../.." gives five underscores, and the
        // joining underscore makes six, while "etc/movie" becomes "etc_movie", so the name holds
        // no path separator.
        assertEquals("______etc_movie_0.srt", EnglishSubtitleService.safeFilename("../..", "etc/movie", 0));
    }

    @Test
    public void categoriesListNonEmptySectionsFavoritesAndGroups() {
        List<Channel> full = Arrays.asList(
                channel("US: Fox News HD", "fox", "US News"),
                channel("Canal Deportes ES", "", "Latino"),
                channel("Cowboy Rodeo TV", "", "US Western"));
        // Prepares the three channels with the Latino group selected and only the Fox channel's
        // identity, tvg:fox, as a favourite.
        PreparedChannels prepared = PreparedChannels.prepare(full, "group:latino", new HashSet<>(
                Collections.singletonList("tvg:fox")));
        StringBuilder keys = new StringBuilder();
        for (ChannelCategories.Category category : prepared.categories) keys.append(category.key).append(' ');
        // The sections come in this order: smart lineups, favorites, English, all, other, then
        // each provider group in list order. No sports section appears, because no channel here
        // qualifies.
        assertEquals("smart:my smart:west smart:westerns smart:rodeo smart:news favorites english all other "
                + "group:us news group:latino group:us western ", keys.toString());
        assertEquals("group:latino", prepared.categoryKey);
        // Selecting group:latino leaves just the one Latino channel.
        assertEquals(Collections.singletonList(full.get(1)), prepared.channels);
        // Asking for a section that is not offered, smart:sports, falls back to english.
        assertEquals("english", PreparedChannels.prepare(full, "smart:sports").categoryKey);
        // Neither a Spanish-titled channel nor an unmarked documentary group counts as English.
        assertFalse(ChannelCategories.isEnglish(full.get(1)));
        assertFalse(ChannelCategories.isEnglish(channel("Discovery", "", "Documentaries")));
    }

    @Test
    public void searchMatchesWordStartsAndLineupNumbersMyCableFirst() {
        List<Channel> full = Arrays.asList(
                channel("Fox Sports Extra", "", "Sports"),
                channel("US Fox News", "", "News"),
                channel("Foxtel Movies", "", "AU"));
        ChannelSearchIndex index = PreparedChannels.prepare(full, "all").searchIndex;
        // The expected order is 1, 0, 2. "Foxtel" matches because the query only has to start a
        // word.
        assertEquals(Arrays.asList(1, 0, 2), index.search("fox", 10));
        // Every query word must match, in any order and any case, so only "US Fox News" qualifies.
        assertEquals(Collections.singletonList(1), index.search("NEWS fox", 10));
        // A lineup number matches as well: "101" finds index 1.
        assertEquals(Collections.singletonList(1), index.search("101", 10));
        // A blank query gives an empty list, and the limit of one caps the "fox" results at one.
        assertEquals(Collections.emptyList(), index.search("  ", 10));
        assertEquals(1, index.search("fox", 1).size());
    }

    @Test
    public void foxNewsChoiceTakesTheBestQualityAmongTheGivenIndices() {
        List<Channel> full = Arrays.asList(
                channel("Fox News BACKUP", "", "News"),
                channel("Fox Business", "", "News"),
                channel("US Fox News Channel FHD", "", "US News"),
                channel("Fox News", "", "News"));
        // Across all four, the FHD US channel wins, and Fox Business never counts as Fox News.
        assertEquals(2, DefaultChannel.bestFoxNewsIndex(full, Arrays.asList(0, 1, 2, 3)));
        // Limited to indices 0 and 3, plain "Fox News" beats the BACKUP feed.
        assertEquals(3, DefaultChannel.bestFoxNewsIndex(full, Arrays.asList(0, 3)));
        // With no Fox News candidate the result is -1.
        assertEquals(-1, DefaultChannel.bestFoxNewsIndex(full, Collections.singletonList(1)));
        assertFalse(DefaultChannel.isFoxNews(full.get(1)));
    }

    @Test
    public void sportsEventsNeedTheirTokenAndUsFeedsForLeagues() {
        assertTrue(SportsEventCategories.usNba(channel("Lakers vs Celtics", "", "US| NBA Games")));
        // The NBA token in a Spanish group fails, so a league also needs a US-marked group.
        assertFalse(SportsEventCategories.usNba(channel("NBA TV", "", "ES| Deportes")));
        // The token must stand alone; "Snbat" only contains the letters.
        assertFalse(SportsEventCategories.usNba(channel("Snbat", "", "Sports")));
        assertTrue(SportsEventCategories.usNfl(channel("NFL Sunday", "", "USA Sports")));
        assertTrue(SportsEventCategories.livePpv(channel("Boxing PPV 1", "", "UK Events")));
        // A PPV event needs the PPV token in the name, so plain "Boxing" fails.
        assertFalse(SportsEventCategories.livePpv(channel("Boxing", "", "UK Events")));
    }

    @Test
    public void vaultAcceptsOnlyCanonicalIdsAndOpaqueTokens() {
        assertTrue(CloudDeviceVault.validDeviceId("0b8f5a8e-3c1d-4e8b-9a55-2f6d1c0e7a91"));
        // Only lower-case UUID text is a valid device id; the same UUID in upper case fails.
        assertFalse(CloudDeviceVault.validDeviceId("0B8F5A8E-3C1D-4E8B-9A55-2F6D1C0E7A91"));
        assertFalse(CloudDeviceVault.validDeviceId("not-a-uuid"));
        // A 43-letter token passes, but the same length ending in '=' fails, and null is rejected.
        assertTrue(CloudDeviceVault.validToken("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQ"));
        assertFalse(CloudDeviceVault.validToken("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOP="));
        assertFalse(CloudDeviceVault.validToken(null));
    }
}
