package mcdr.test;

import java.util.Arrays;
import java.util.Set;

import mcdr.objects.impl.ObjectMotionWord;

/**
 * Shingle: a run of consecutive motion words of a sequence.
 */
public class Shingle {

	private final ObjectMotionWord[] words;

	/**
	 * @param words the motion words of the shingle, in their order
	 */
	public Shingle(ObjectMotionWord[] words) {
		this.words = words;
	}

	/**
	 * @param other another shingle
	 * @return whether both shingles have the same size and their words match at every position
	 */
	public boolean matches(Shingle other) {
		if (words.length != other.words.length) {
			return false;
		}
		for (int i = 0; i < words.length; i++) {
			if (!words[i].match(other.words[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @param shingles set of shingles
	 * @return whether this shingle matches any of the given ones
	 */
	public boolean matchesAny(Set<Shingle> shingles) {
		for (Shingle shingle : shingles) {
			if (matches(shingle)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Shingle && Arrays.equals(words, ((Shingle) obj).words);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(words);
	}

}
