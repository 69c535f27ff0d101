package me.jalvavia.ui.common

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.Lucide as LucidePackage

/**
 * The icon names the app draws from (the Lucide set). Each glyph is the served Lucide package's glyph of
 * the same name (com.composables.icons.lucide); Parasol, which the package lacks, is a plain placeholder:
 * one solid disc on the 24dp grid, tinted by whatever `Icon` draws it.
 */
enum class Lucide {
    AArrowUp,
    ArrowDownUp,
    ArrowLeft,
    ArrowLeftRight,
    BadgeEuro,
    Ban,
    Banknote,
    Barcode,
    BellRing,
    Bold,
    BookText,
    Briefcase,
    Building2,
    Calendar,
    CalendarDays,
    CalendarRange,
    ChartColumn,
    Check,
    ChefHat,
    ChevronDown,
    ChevronLeft,
    ChevronRight,
    ChevronUp,
    CircleAlert,
    CircleCheck,
    CirclePlus,
    ClipboardCheck,
    ClipboardList,
    Clock,
    CloudOff,
    Code,
    Contrast,
    Copy,
    CreditCard,
    Crown,
    Delete,
    Download,
    Ellipsis,
    EllipsisVertical,
    Euro,
    ExternalLink,
    Eye,
    EyeOff,
    FileClock,
    FilePen,
    FileText,
    Filter,
    Gauge,
    Globe,
    HardDrive,
    Hash,
    History,
    Hourglass,
    House,
    IdCard,
    Image,
    Inbox,
    Info,
    KeyRound,
    KeyboardOff,
    Landmark,
    Layers,
    LayoutGrid,
    List,
    ListChecks,
    ListPlus,
    Lock,
    LockOpen,
    LogIn,
    LogOut,
    Mail,
    Map,
    MapPin,
    Maximize2,
    MessageSquare,
    Minus,
    Monitor,
    Moon,
    Package,
    Palette,
    Paperclip,
    Parasol,
    Pencil,
    Percent,
    Phone,
    Plane,
    Plus,
    Printer,
    QrCode,
    ReceiptEuro,
    ReceiptText,
    Redo2,
    RefreshCw,
    RotateCcw,
    Rows3,
    Scale,
    ScanBarcode,
    Search,
    SearchX,
    ServerOff,
    Settings,
    ShieldCheck,
    ShieldOff,
    ShoppingBag,
    ShoppingCart,
    Smartphone,
    Store,
    Sun,
    Tags,
    Ticket,
    Trash2,
    TriangleAlert,
    Type,
    Undo2,
    Usb,
    User,
    UserCheck,
    UserPlus,
    UserRoundCog,
    Users,
    Utensils,
    Wallet,
    WifiOff,
    Wine,
    X;

    /** The glyph, built once on first use: the package's extension property `Lucide.<name>`. */
    val icon: ImageVector by lazy {
        if (this == Parasol) placeholderGlyph("Lucide.$name")
        else Class.forName("com.composables.icons.lucide.${name}Kt").getMethod("get$name", LucidePackage::class.java)
            .invoke(null, LucidePackage) as ImageVector
    }
}

private fun placeholderGlyph(name: String): ImageVector =
    ImageVector.Builder(
        name = name,
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    ).addPath(
        pathData = PathBuilder()
            // A filled circle of radius 8 centred on the grid.
            .moveTo(12f, 4f)
            .arcTo(8f, 8f, 0f, isMoreThanHalf = false, isPositiveArc = true, x1 = 12f, y1 = 20f)
            .arcTo(8f, 8f, 0f, isMoreThanHalf = false, isPositiveArc = true, x1 = 12f, y1 = 4f)
            .close()
            .nodes,
        fill = SolidColor(Color.Black),
    ).build()
