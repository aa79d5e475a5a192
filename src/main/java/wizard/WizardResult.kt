package wizard

/**
 * How a step of the new-landscape wizard ended: done, or back to the step before.
 */
class WizardResult {
    enum class Code { DONE, BACK }
}
