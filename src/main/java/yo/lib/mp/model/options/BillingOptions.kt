package yo.lib.mp.model.options

/**
 * Options node "billing": What the app remembers of the user's purchases.
 */
object BillingOptions : OptionsNode("billing")
