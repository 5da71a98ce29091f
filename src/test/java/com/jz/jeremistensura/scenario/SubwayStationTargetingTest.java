/*
 * Unit-tests the pure station helpers in SubwayStationTargeting without a server. One test checks
 * fallback stations and invalid targets. The other checks the search for the next enemy station
 * against a fixed ownership map.
 */
package com.jz.jeremistensura.scenario;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class SubwayStationTargetingTest {
    @Test
    void fallbackStationIsStableAndInRange() {
        UUID id = UUID.randomUUID();
        int station = SubwayStationTargeting.validPlayerStationOrFallback(id, 9);
        // 9 is out of range, so the fallback is derived from the UUID hash and always lands in 1
        // to 6.
        assertEquals(Math.floorMod(id.hashCode(), 6) + 1, station);
        assertEquals(4, SubwayStationTargeting.validPlayerStationOrFallback(id, 4));
        // A null UUID with station 0 falls back to station 1.
        assertEquals(1, SubwayStationTargeting.validPlayerStationOrFallback(null, 0));
        // Stations above 6 are not valid targets.
        assertEquals(SubwayStationTargeting.NO_TARGET, SubwayStationTargeting.validTargetOrNone(7));
    }

    @Test
    void nextEnemyWrapsAndSkipsOwnAndUnownedStations() {
        // Station 2 owns stations 1, 2 and 5; station 3 has no owner (-1); stations 4 and 6 own
        // themselves.
        Map<Integer, Integer> owners = Map.of(1, 2, 2, 2, 3, -1, 4, 4, 5, 2, 6, 6);
        // From station 2 the search skips unowned 3 and picks 4.
        assertEquals(4, SubwayStationTargeting.findNextEnemy(2, 2, s -> owners.get(s)));
        // From station 4 it skips station 5, which belongs to the searcher, and picks 6.
        assertEquals(6, SubwayStationTargeting.findNextEnemy(2, 4, s -> owners.get(s)));
        // From station 6 it wraps round, passes 1, 2 and 3, and picks 4.
        assertEquals(4, SubwayStationTargeting.findNextEnemy(2, 6, s -> owners.get(s)));
        assertEquals(6, SubwayStationTargeting.findNextEnemy(2, SubwayStationTargeting.NO_TARGET, s -> owners.get(s)));
        // When every station belongs to the searcher there is no enemy, so the result is
        // NO_TARGET.
        assertEquals(SubwayStationTargeting.NO_TARGET, SubwayStationTargeting.findNextEnemy(2, 1, s -> 2));
        // Station 0 as the searcher also gives NO_TARGET, even though every station is owned by 3.
        assertEquals(SubwayStationTargeting.NO_TARGET, SubwayStationTargeting.findNextEnemy(0, 1, s -> 3));
    }
}
