/*
 * Sorts an array of indices in place by the key each one selects, leaving keys untouched. It uses
 * a recursive quicksort that partitions around the key of the middle index.
 */
package app.image.draw;

public class IndexSorter {

    // sorts the index array so that the keys it points to ascend
    public int[] sortIndices() {
    	// An empty array is returned as is, because quickSort(0, -1) would read indices[0].
    	if (indices.length <= 0){
    		return indices;
    	}
        quickSort(0, indices.length - 1);
        return indices;
    }
    
    public void quickSort(int start, int end) {
        int i = start, k = end;
        int pivot = keys[indices[(start + end) / 2]];

        while (true) {
            while (keys[indices[i]] < pivot) i++;
            while (pivot < keys[indices[k]]) k--;
            // Indices are swapped, never keys. Both scans also stop on keys equal to the pivot,
            // which keeps them from running past the range.
            if (i <= k) {
                int d = indices[i];
                indices[i] = indices[k];
                indices[k] = d;
                i++;
                k--;
            }
            if (i > k) {
                if (start < k) quickSort(start, k);
                if (i < end) quickSort(i, end);
                return;
            }
        }

    }
	
	/**
	 * Both arrays are held by reference, so sortIndices reorders the caller's indices array.
	 */
	private int[] keys, indices;

	public IndexSorter(int[] keys, int[] indices) {
		super();
		this.keys = keys;
		this.indices = indices;
	}
}
