package com.bridelin.common;

import com.bridelin.common.api.ClassVersionCache;

import java.lang.reflect.Array;
import java.util.ArrayList;

public class ArrayUtil {

		/*
		 * Accepts an array of objects and returns a new array with the
		 * given object appended.
		 */


	public static <T> T[] add(T[] arr, T obj){

		// toArray reuses arr only if it has room, which it never does after adding, so a new array
		// of the same component type is returned.
		ArrayList<T> l_list = new ArrayList<T>(java.util.Arrays.asList(arr));

		l_list.add(obj);

		return l_list.toArray(arr);

	}


	/**
		 * Accepts an array of objects and tries to remove a matching object. Must be of the same type (obj.equals(element). It will remove only one instance of the object, if
		 * the element was found multiple times.
		 *
		 * @param arr
		 *            array to remove an item from.
		 * @param obj
		 *            object to remove from the array.
		 * @param <T>
		 *            Type of object that will be returned, must be the same type for properly removal.
		 * @return array with the element removed.
		 */

	@SuppressWarnings("unchecked")
	public static <T> T[] remove(T[] arr, T obj){

		ArrayList<T> l_list = new ArrayList<T>(java.util.Arrays.asList(arr));

		if(l_list.remove(obj)){
			// The target array is sized one smaller so toArray fills it exactly; the runtime
			// component type of arr is kept.
			return l_list.toArray((T[]) Array.newInstance(arr.getClass().getComponentType(), arr.length - 1));
		}

		// When no element equals obj the same array instance is returned, not a copy.
		return arr; //original array.

	}


			/*
			 * Returns a copy of the array with the value appended.
			 */

		public static int[] add(int[] value, int toAdd) {
				// Always allocates a new array; an empty input gives a one-element result.
				int[] result = (int[]) Array.newInstance(int.class, value.length+1);
				java.lang.System.arraycopy(value,  0,  result,  0, value.length);
				result[value.length] = toAdd;
				return result;
		}


	public static <T> T [] combine(T [] arr1, T [] arr2){
		ArrayList<T> l_list1 = new ArrayList<T> (java.util.Arrays.asList(arr1));
		ArrayList<T> l_list2 = new ArrayList<T> (java.util.Arrays.asList(arr2));
		l_list1.addAll(l_list2);
		// arr2 elements must fit the runtime type of arr1, or the copy throws ArrayStoreException;
		// the result is a new array unless arr2 is empty.
		return l_list1.toArray(arr1);
	}

		/*
		 * Registers this class's version with the ClassVersionCache.
		 */

	static {
		ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/ArrayUtil.java#18 $" );
	}
}
