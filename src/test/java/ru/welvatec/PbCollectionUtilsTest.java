/*
 * Checks how the library splits a collection into parts of a fixed size. List results keep input
 * order and end with a shorter part if items are left over. Set results merge parts that are
 * equal. Null or empty input gives an empty result, and a part size of zero is rejected with
 * IllegalArgumentException.
 */
package ru.welvatec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

class PbCollectionUtilsTest {

	private static final List<Integer> TEN = Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10);

	@Test
	void splitsIntoPartsInOrder() {
		// Ten items in parts of three: 10 = 3 + 3 + 3 + 1, so the last part holds the single
		// leftover item.
		assertEquals(Arrays.asList(Arrays.asList(1, 2, 3), Arrays.asList(4, 5, 6), Arrays.asList(7, 8, 9), Arrays.asList(10)),
				PbCollectionUtils.splitToListOfList(TEN, 3));
		assertEquals(Arrays.asList(new HashSet<>(Arrays.asList(1, 2, 3)), new HashSet<>(Arrays.asList(4))),
				PbCollectionUtils.splitToListOfSet(Arrays.asList(1, 2, 3, 4), 3));
	}

	@Test
	void setOfPartsFindsEachPartAndCollapsesEqualOnes() {
		assertTrue(PbCollectionUtils.splitToSet(TEN, 5).contains(Arrays.asList(1, 2, 3, 4, 5)));
		assertTrue(PbCollectionUtils.splitToSetOfSet(Arrays.asList(1, 2, 3, 4), 2).contains(new HashSet<>(Arrays.asList(1, 2))));
		// Splitting four ones by two gives the parts {1} and {1} as sets, which are equal, so the
		// outer set keeps only one.
		assertEquals(1, PbCollectionUtils.splitToSetOfSet(Arrays.asList(1, 1, 1, 1), 2).size());
	}

	@Test
	void emptyInputGivesEmptyResultAndPartSizeMustBePositive() {
		assertTrue(PbCollectionUtils.splitToSet(null, 3).isEmpty());
		assertTrue(PbCollectionUtils.splitToListOfList(Collections.<Integer>emptyList(), 3).isEmpty());
		assertThrows(IllegalArgumentException.class, () -> PbCollectionUtils.splitToListOfList(TEN, 0));
	}
}
