package yo.lib.mp.model.landscape.showcase

/**
 * A downloaded showcase: the text as the server sent it and the model read from it.
 */
class ShowcaseResponseWrapper(val json: String, val serverShowcase: ServerShowcaseModel)
