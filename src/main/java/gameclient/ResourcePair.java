package gameclient;

import script.EffectCommand;

/**
 * Immutable pairing of an effect command with its target object.
 */
final class ResourcePair {
   public final EffectCommand resource;
   public final Object target;

   public ResourcePair(EffectCommand resource, Object target) {
      this.resource = resource;
      this.target = target;
   }
}
