/*
 * The decision not to arm a retry alarm, used through the single INSTANCE.
 */
package app.recording;

public final class NoArm extends ArmDecision {
    public static final NoArm INSTANCE = new NoArm();
}
