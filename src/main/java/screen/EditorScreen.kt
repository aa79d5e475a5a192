package screen

/**
 * The screens of the photo landscape editor.
 */
enum class EditorScreen {
    ROTATE,
    SKY_EDITOR,
}
