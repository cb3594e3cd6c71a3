package state;

import app.account.CallSettings;

/**
 * The score tab's ad state after a spin is credited or fails. apply() keeps whether a rewarded ad
 * was at hand ("adlc"), which the next credit request sends along.
 */
public class ButtonStateBuilder {
    protected int amount;
    protected boolean adEnabled;
    protected boolean spinEnabled;

    public ButtonStateBuilder setAmount(int amount) {
        this.amount = amount;
        return this;
    }

    public ButtonStateBuilder setAdEnabled(boolean enabled) {
        this.adEnabled = enabled;
        return this;
    }

    public ButtonStateBuilder setSpinEnabled(boolean enabled) {
        this.spinEnabled = enabled;
        return this;
    }

    public void apply() {
        CallSettings.peekInstance().putBoolean("adlc", adEnabled).commit();
    }
}
