package mobi.quarador.music.standard.util.fan2fan;

/*
 util bean for mentioning tagging
  */
public final class MentionRange implements Comparable {
    // user's name
    String name;
    // user id
    long userId;
    // the index in the text where the mention begins
    int begin;
    // the index in the text where the mention ends
    int end;

    /**
     * Sorting puts mentions in text order. Offsets are text positions, so the subtraction stays
     * small.
     */
    @Override
    public final int compareTo(Object rhs) {
        MentionRange another = (MentionRange) rhs;
        return this.begin - another.begin;
    }

    @Override
    public final String toString() {
        return "F2FUtilBean{" +
                "name='" + name + '\'' +
                ", id=" + userId +
                ", begin=" + begin +
                ", end=" + end +
                '}';
    }
}
