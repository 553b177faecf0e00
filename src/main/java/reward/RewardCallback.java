package reward;

/** An action offered for a rewarded ad: it runs once the reward is earned (or when no ad shows). */
public interface RewardCallback {
    void performAction();
}
