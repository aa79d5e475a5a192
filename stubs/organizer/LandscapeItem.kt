// Stand-in for a row of the landscape organizer's lists, which belongs to the organizer's module.
package organizer

class LandscapeItem(val landscapeId: String)
