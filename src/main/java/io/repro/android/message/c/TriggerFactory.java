/*
 * Builds in-app message triggers from JSON. fromJson reads the "type" name and the "condition"
 * object, and create picks the matching nested subclass for that type. The result is then bound to
 * the given message id as its target. Each subclass constructor copies its fields from the
 * condition object, so a missing key fails through org.json's getters instead of yielding a partly
 * filled trigger.
 */
package io.repro.android.message.c;

import org.json.JSONObject;

/**
 * In-App Message のターゲットTriggerを生成する
 */
public final class TriggerFactory {

    private static Trigger.Condition create(Trigger.Type type, JSONObject condition) {
        switch (type) {
            case TriggerTypeSingleEvent:
                return new SingleEventTrigger(condition);

            case TriggerTypeEventOccurrence:
                // Only occurrence triggers evaluated per session are accepted; any other
                // evaluation_type is rejected before a trigger object is built.
                if (!condition.getString("evaluation_type").equals("session")) {
                    throw new IllegalArgumentException("EventOccurrence Trigger sub-type not supported. 'evaluation_type' == " + condition.getString("evaluation_type"));
                }
                return new EventOccurrenceTrigger(condition);

            case TriggerTypeEventProperty:
                return new EventPropertyTrigger(condition);

            case TriggerTypeEventSetUserProfile:
                return new UserProfileTrigger(condition);

            // Types outside the four handled cases end here and throw.
            default:
                throw new IllegalArgumentException("Trigger type not supported: " + type.toString());
        }
    }

    /**
     * Instantiate trigger by passed json data.
     */
    public static Trigger fromJson(String inAppMessageId, JSONObject jsonObject) {
        Trigger.Condition trigger = create(Trigger.Type.fromName(jsonObject.getString("type")), jsonObject.getJSONObject("condition"));
        // The target is set after construction, so the constructors never need the message id.
        trigger.setTarget(Trigger.Target.TriggerTargetTypeInAppMessage, inAppMessageId);
        return trigger;
    }

    public static class SingleEventTrigger extends Trigger.SingleEvent {
        public SingleEventTrigger(JSONObject condition) {
            this.eventName = condition.getString("event_name");
        }
    }

    public static class EventOccurrenceTrigger extends Trigger.EventOccurrence {
        public EventOccurrenceTrigger(JSONObject condition) {
            this.eventName = condition.getString("event_name");
            this.occurrence = condition.getLong("occurrence");

            // Counts below 2 are refused, so an occurrence of 1 throws while 2 passes.
            if (this.occurrence < 2) {
                throw new IllegalArgumentException("TriggerEventOccurrence::occurrence should never be below 2. Was: " + this.occurrence);
            }

            // The comparator is only read after the count check passes, so an invalid count fails
            // first.
            this.comparator = Comparator.fromName(condition.getString("evaluation_comparator"));
        }
    }

    public static class EventPropertyTrigger extends Trigger.EventProperty {
        public EventPropertyTrigger(JSONObject condition) {
            this.eventName = condition.getString("event_name");
            this.propertyName = condition.getString("property_name");
            this.propertyValue = condition.getString("property_value");
            this.comparator = Trigger.EventProperty.Comparator.fromName(condition.getString("evaluation_comparator"));
        }
    }

    public static class UserProfileTrigger extends Trigger.UserProfile {
        public UserProfileTrigger(JSONObject condition) {
            // This trigger has no event name and is described only by a profile name and value.
            this.userProfileName = condition.getString("user_profile_name");
            this.userProfileValue = condition.getString("user_profile_value");
        }
    }
}
