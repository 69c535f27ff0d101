/*
 * Maps app-level icon roles to glyphs from the Lucide set, so screens ask for a role such as back
 * or delete and the choice of glyph sits in one object. Every member is a read-only property with
 * a custom getter and no backing field, so each access evaluates its Lucide entry's icon afresh
 * instead of reading a value stored here. Properties are grouped by area with section comments;
 * AppIcons holds no state and needs no call order. Swapping the glyph for a role means editing
 * only the right-hand side of that one property.
 */
package me.jalvavia.ui.common

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Centralized icons for the whole app.
 *
 * All icons come from the Lucide set. Use these accessors instead of picking icons ad-hoc
 * in screens, so the app's icon language stays consistent and every icon can be swapped
 * from one place.
 */
object AppIcons {

    // ── Actions ──
    val back: ImageVector get() = Lucide.ArrowLeft.icon
    val close: ImageVector get() = Lucide.X.icon
    val check: ImageVector get() = Lucide.Check.icon
    val add: ImageVector get() = Lucide.Plus.icon
    val addCircle: ImageVector get() = Lucide.CirclePlus.icon
    /**
     * remove is the Minus glyph, distinct from delete below, which uses Trash2; choose by role,
     * since both names suggest taking something away.
     */
    val remove: ImageVector get() = Lucide.Minus.icon
    val search: ImageVector get() = Lucide.Search.icon
    val noResults: ImageVector get() = Lucide.SearchX.icon
    val filter: ImageVector get() = Lucide.Filter.icon
    val more: ImageVector get() = Lucide.EllipsisVertical.icon
    val moreHorizontal: ImageVector get() = Lucide.Ellipsis.icon
    val edit: ImageVector get() = Lucide.Pencil.icon
    val delete: ImageVector get() = Lucide.Trash2.icon
    val refresh: ImageVector get() = Lucide.RefreshCw.icon
    /**
     * reset and storno in the documents group both resolve to Lucide.RotateCcw, so they render the
     * same; editing this line leaves storno unchanged, and the two only diverge once one of them
     * is changed.
     */
    val reset: ImageVector get() = Lucide.RotateCcw.icon
    val undo: ImageVector get() = Lucide.Undo2.icon
    val redo: ImageVector get() = Lucide.Redo2.icon
    /**
     * expandMore and expandLess are opposite chevrons, down and up, so one expanded flag can pick
     * between them; keep them opposite if either is replaced.
     */
    val expandMore: ImageVector get() = Lucide.ChevronDown.icon
    val expandLess: ImageVector get() = Lucide.ChevronUp.icon
    val chevronRight: ImageVector get() = Lucide.ChevronRight.icon
    val chevronLeft: ImageVector get() = Lucide.ChevronLeft.icon
    /**
     * expand is Maximize2 rather than a chevron, so it stays separate from the expandMore and
     * expandLess pair above.
     */
    val expand: ImageVector get() = Lucide.Maximize2.icon
    val openExternal: ImageVector get() = Lucide.ExternalLink.icon
    val download: ImageVector get() = Lucide.Download.icon
    /**
     * show and hide form an Eye and EyeOff pair; changing one glyph without the other breaks the
     * visual match between the two states.
     */
    val show: ImageVector get() = Lucide.Eye.icon
    val hide: ImageVector get() = Lucide.EyeOff.icon
    val lock: ImageVector get() = Lucide.Lock.icon
    val unlock: ImageVector get() = Lucide.LockOpen.icon
    val login: ImageVector get() = Lucide.LogIn.icon
    val logout: ImageVector get() = Lucide.LogOut.icon
    val hideKeyboard: ImageVector get() = Lucide.KeyboardOff.icon
    /**
     * backspace maps to Lucide.Delete, not to the delete property, which uses Trash2; when editing
     * either, check the glyph name on the right rather than the property name.
     */
    val backspace: ImageVector get() = Lucide.Delete.icon
    val selectAll: ImageVector get() = Lucide.ListChecks.icon
    val addToList: ImageVector get() = Lucide.ListPlus.icon
    val attach: ImageVector get() = Lucide.Paperclip.icon

    // ── Status / feedback ──
    val error: ImageVector get() = Lucide.CircleAlert.icon
    val warning: ImageVector get() = Lucide.TriangleAlert.icon
    val info: ImageVector get() = Lucide.Info.icon
    val success: ImageVector get() = Lucide.CircleCheck.icon
    val blocked: ImageVector get() = Lucide.Ban.icon
    /**
     * offline, serverDown and noNetwork use three distinct glyphs, WifiOff, ServerOff and
     * CloudOff, so each connectivity state can be restyled on its own.
     */
    val offline: ImageVector get() = Lucide.WifiOff.icon
    val serverDown: ImageVector get() = Lucide.ServerOff.icon
    val noNetwork: ImageVector get() = Lucide.CloudOff.icon
    val restored: ImageVector get() = Lucide.History.icon
    /**
     * copy, cashier and listView sit under the status heading, but section headings are only
     * comments and grouping has no effect on lookup.
     */
    val copy: ImageVector get() = Lucide.Copy.icon
    val cashier: ImageVector get() = Lucide.UserCheck.icon
    val listView: ImageVector get() = Lucide.List.icon
    val waiting: ImageVector get() = Lucide.Hourglass.icon
    val verified: ImageVector get() = Lucide.ShieldCheck.icon
    val keyMissing: ImageVector get() = Lucide.KeyRound.icon
    val storage: ImageVector get() = Lucide.HardDrive.icon
    val inbox: ImageVector get() = Lucide.Inbox.icon
    val notification: ImageVector get() = Lucide.BellRing.icon

    // ── Documents / sales ──
    val cart: ImageVector get() = Lucide.ShoppingCart.icon
    val bag: ImageVector get() = Lucide.ShoppingBag.icon
    val receipt: ImageVector get() = Lucide.ReceiptText.icon
    val document: ImageVector get() = Lucide.FileText.icon
    val proforma: ImageVector get() = Lucide.FileClock.icon
    val print: ImageVector get() = Lucide.Printer.icon
    val printerTest: ImageVector get() = Lucide.ClipboardCheck.icon
    val storno: ImageVector get() = Lucide.RotateCcw.icon
    /**
     * payment uses BadgeEuro while euro uses the plain Euro glyph, so the two roles look
     * different.
     */
    val payment: ImageVector get() = Lucide.BadgeEuro.icon
    val cash: ImageVector get() = Lucide.Banknote.icon
    val order: ImageVector get() = Lucide.ClipboardList.icon
    val discount: ImageVector get() = Lucide.Percent.icon
    val euro: ImageVector get() = Lucide.Euro.icon
    val number: ImageVector get() = Lucide.Hash.icon
    val note: ImageVector get() = Lucide.MessageSquare.icon
    val vatExempt: ImageVector get() = Lucide.ShieldOff.icon
    val scan: ImageVector get() = Lucide.ScanBarcode.icon
    val barcode: ImageVector get() = Lucide.Barcode.icon
    val qrCode: ImageVector get() = Lucide.QrCode.icon

    // ── Articles / catalog ──
    val articles: ImageVector get() = Lucide.Package.icon
    val categories: ImageVector get() = Lucide.Tags.icon
    val food: ImageVector get() = Lucide.Utensils.icon
    val drinks: ImageVector get() = Lucide.Wine.icon
    val kitchen: ImageVector get() = Lucide.ChefHat.icon
    /**
     * lezaljke is kept under this name and resolves to the Parasol glyph.
     */
    val lezaljke: ImageVector get() = Lucide.Parasol.icon
    val grid: ImageVector get() = Lucide.LayoutGrid.icon
    val map: ImageVector get() = Lucide.Map.icon
    val transfer: ImageVector get() = Lucide.ArrowLeftRight.icon
    val transferUser: ImageVector get() = Lucide.UserRoundCog.icon

    // ── Reports / records ──
    val reports: ImageVector get() = Lucide.ChartColumn.icon
    val balanceSnapshot: ImageVector get() = Lucide.Scale.icon
    val journal: ImageVector get() = Lucide.BookText.icon
    val corrective: ImageVector get() = Lucide.FilePen.icon

    // ── Time / calendar ──
    val today: ImageVector get() = Lucide.CalendarDays.icon
    /**
     * dateRange uses CalendarRange, separate from today (CalendarDays) and calendar (Calendar), so
     * the three date roles can each change alone.
     */
    val dateRange: ImageVector get() = Lucide.CalendarRange.icon
    val calendar: ImageVector get() = Lucide.Calendar.icon
    val time: ImageVector get() = Lucide.Clock.icon

    // ── People ──
    val person: ImageVector get() = Lucide.User.icon
    val personAdd: ImageVector get() = Lucide.UserPlus.icon
    val people: ImageVector get() = Lucide.Users.icon
    val employee: ImageVector get() = Lucide.IdCard.icon

    // ── Organization / device ──
    val company: ImageVector get() = Lucide.Building2.icon
    val store: ImageVector get() = Lucide.Store.icon
    val terminal: ImageVector get() = Lucide.Monitor.icon
    val smartphone: ImageVector get() = Lucide.Smartphone.icon
    val web: ImageVector get() = Lucide.Globe.icon
    /**
     * main resolves to Crown; like every entry here it carries no logic beyond that glyph.
     */
    val main: ImageVector get() = Lucide.Crown.icon
    val fly: ImageVector get() = Lucide.Plane.icon
    val home: ImageVector get() = Lucide.House.icon

    // ── Contact ──
    val email: ImageVector get() = Lucide.Mail.icon
    val phone: ImageVector get() = Lucide.Phone.icon
    val location: ImageVector get() = Lucide.MapPin.icon

    // ── Settings / appearance ──
    val settings: ImageVector get() = Lucide.Settings.icon
    val developer: ImageVector get() = Lucide.Code.icon
    val palette: ImageVector get() = Lucide.Palette.icon
    val dark: ImageVector get() = Lucide.Moon.icon
    val light: ImageVector get() = Lucide.Sun.icon
    val image: ImageVector get() = Lucide.Image.icon
    val text: ImageVector get() = Lucide.Type.icon
    /**
     * textSize uses AArrowUp, distinct from text (Type) and bold (Bold), so each typography
     * setting keeps its own glyph.
     */
    val textSize: ImageVector get() = Lucide.AArrowUp.icon
    val bold: ImageVector get() = Lucide.Bold.icon
    val contrast: ImageVector get() = Lucide.Contrast.icon
    val spacing: ImageVector get() = Lucide.Rows3.icon

    // ── Misc ──
    val layers: ImageVector get() = Lucide.Layers.icon
    /**
     * speed and usb are listed under misc; moving a property between sections changes nothing for
     * callers.
     */
    val speed: ImageVector get() = Lucide.Gauge.icon
    val usb: ImageVector get() = Lucide.Usb.icon
}
