// Stand-in for Architectury's event result, written from this project's callers: pass lets the next
// listener run, an interrupt stops the chain and carries its value.
package dev.architectury.event;

/**
 * Offers only pass and interruptFalse; Architectury's interruptTrue, interruptDefault and
 * interrupt factories are absent.
 */
public final class EventResult {
    private static final EventResult PASS = new EventResult(false, null);
    private static final EventResult INTERRUPT_FALSE = new EventResult(true, false);

    private final boolean interruptsFurtherEvaluation;
    private final Boolean value;

    private EventResult(boolean interruptsFurtherEvaluation, Boolean value) {
        this.interruptsFurtherEvaluation = interruptsFurtherEvaluation;
        this.value = value;
    }

    public static EventResult pass() { return PASS; }
    public static EventResult interruptFalse() { return INTERRUPT_FALSE; }

    public boolean interruptsFurtherEvaluation() { return interruptsFurtherEvaluation; }
    public Boolean value() { return value; }
}
