package info.selmevia.calendar;

/** The branch opposite (in clash with) each earthly branch: six places on in the circle of twelve. */
public class ClashTable {

    /** {opposite branch, its animal} for a branch, null for anything else. */
    public static String[] lookup(String branch) {
        int i = branch.length() == 1 ? GanzhiProvider.BRANCHES.indexOf(branch) : -1;
        if (i < 0) {
            return null;
        }
        int j = (i + 6) % 12;
        return new String[] {String.valueOf(GanzhiProvider.BRANCHES.charAt(j)), String.valueOf(GanzhiProvider.ANIMALS.charAt(j))};
    }
}
