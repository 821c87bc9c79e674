package com.fenlalix.security.kerberos.impl;

/**
 * Utility class with methods related to encryption type IDs.
 */
public class EncTypeUtil {
    /**
     * Determine if two specified encryption types are compatible.
     * Normally this returns true only if the two encryption types are the same, except for the special cases mentioned below.
     * <ul>
     * <li>Types 1, 2 and 3 (the DES types) are treated as interchangeable.
     * <li>Type 0 is compatible with any type.
     * </ul>
     * @param ours our supported encryption type ID
     * @param theirs their supported encryption type ID
     * @return true if they are compatible
     */
    public static boolean isCompatible(int ours, int theirs) {
        // Checked first, so 0 matches everything, including itself.
        if (ours == 0 || theirs == 0) {
            return true;
        }
        switch (ours) {
            case 1:
            case 2:
            case 3:
                return theirs == 1 || theirs == 2 || theirs == 3;
        }
        // Any other ID, including unknown ones, matches only itself. The result is the same with
        // the arguments swapped.
        return theirs == ours;
    }
}
