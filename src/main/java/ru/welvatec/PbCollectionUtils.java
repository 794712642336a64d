/*
 * Splits a collection into consecutive parts of at most a given size. The four public methods
 * differ only in the collection types they build for the outer result and for each part. Each
 * passes suppliers for those types to one generic routine, which walks the source iterator once.
 */
package ru.welvatec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

public class PbCollectionUtils {
	
	private PbCollectionUtils() {}
	
	public static <T> List<Set<T>> splitToListOfSet(Collection<T> original, Integer maxSize) {
		return splitCollection(original, maxSize, ArrayList::new, HashSet::new);
	}
	
	/**
	 * With a HashSet as the result, equal parts collapse into one entry.
	 */
	public static <T> Set<Set<T>> splitToSetOfSet(Collection<T> original, Integer maxSize) {
		return splitCollection(original, maxSize, HashSet::new, HashSet::new);
	}
	
	public static <T> List<List<T>> splitToListOfList(Collection<T> original, Integer maxSize) {
		return splitCollection(original, maxSize, ArrayList::new, ArrayList::new);
	}
	
	public static <T> Set<List<T>> splitToSet(Collection<T> original, Integer maxSize) {
		return splitCollection(original, maxSize, HashSet::new, ArrayList::new);
	}
	
	/**
	 * Null or empty input returns a new empty result before partSize is checked, so a non-positive
	 * size is rejected only when there is something to split.
	 */
	private static <T, C extends Collection<T>, R extends Collection<C>> R splitCollection(Collection<T> original, Integer partSize, Supplier<R> emptyRetSupplier, Supplier<C> emptyPartSupplier) {
		if ((original == null) || original.isEmpty()) return emptyRetSupplier.get();
		
		if (partSize <= 0)
			throw new IllegalArgumentException("Размер отдельной части должен быть строго больше нуля");
		
		Iterator<T> elementIterator = original.iterator();
		// Ceiling division: 10 elements with partSize 4 gives 2 + 1 = 3 parts, of 4, 4 and 2
		// elements, while 8 elements gives exactly 2.
		int partsQty = (original.size() / partSize) + ((original.size() % partSize) == 0 ? 0 : 1);
		
		R ret = emptyRetSupplier.get();
		
		for (int partInd = 0; partInd < partsQty; partInd++) {
			C part = emptyPartSupplier.get();
			
			// Each part takes up to partSize elements in iteration order from the shared iterator,
			// so only the last part can receive fewer.
			for (int elementInd = 0; elementInd < partSize; elementInd++)
				if (elementIterator.hasNext())
					part.add(elementIterator.next());
				else
					break;
			
			// A part goes into the result once it is filled, so a HashSet result can find it.
			ret.add(part);
		}
		
		return ret;
	}
}
