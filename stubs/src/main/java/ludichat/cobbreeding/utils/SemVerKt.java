// Stand-in for Cobbreeding's SemVerKt: parses "major[.minor[.patch[-suffix]]]" with the pattern
// it builds on each call.
package ludichat.cobbreeding.utils;

import kotlin.text.Regex;

import java.util.ArrayList;
import java.util.List;

public final class SemVerKt {
    private SemVerKt() {
    }

    /** The version's numbers; a version the pattern refuses throws. */
    public static List<Integer> toSemVer(String version) {
        Regex pattern = new Regex("^\\d(\\.\\d(\\.\\d([.-_].+)?)?)?$");
        if (!pattern.matches(version)) throw new IllegalArgumentException("Invalid version: " + version);
        List<Integer> numbers = new ArrayList<>();
        for (String part : version.split("[._-]", 4)) {
            if (numbers.size() == 3 || !part.chars().allMatch(Character::isDigit)) break;
            numbers.add(Integer.parseInt(part));
        }
        return numbers;
    }
}
