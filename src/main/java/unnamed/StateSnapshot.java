/*
 * Holds 31 int slots, 31 string slots, 31 JsonObject slots and a pc value, either started empty or
 * copied slot by slot from another snapshot.
 */
package unnamed;

public final class StateSnapshot {

    public int pc = 0;
    public int[] ints;
    public String[] strings;
    public JsonObject[] objects;

    public StateSnapshot(StateSnapshot srcState) {
        this.ints = new int[31];
        this.strings = new String[31];
        this.objects = new JsonObject[31];
        // Without a source, ints keep zero and objects null, and strings are cleared by
        // TextUtil.clearArray; a copy shares the same String and JsonObject references as its
        // source.
        if (srcState == null) {
            TextUtil.clearArray(this.strings);
            return;
        }
        for (int idx = 0; idx < this.ints.length; idx++) {
            this.ints[idx] = srcState.ints[idx];
        }
        for (int idx = 0; idx < this.strings.length; idx++) {
            this.strings[idx] = srcState.strings[idx];
        }
        for (int idx = 0; idx < this.objects.length; idx++) {
            this.objects[idx] = srcState.objects[idx];
        }
        this.pc = srcState.pc;
    }
}
