package com.melnerio.offcard.gp.util;

import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;

/**
 * This interface provides read access to a <i>cap file</i>.
 *
 * The file format is defined by the Java Card Virtual Machine Specification.
 *
 */
public interface ICapFileParser extends ICapFile
{
	/**
	 * Applet component
	 */
	public IAppletComponent getAppletComponent( );

	/**
	 * Class component
	 */
	public IClassComponent getClassComponent( );

	/**
	 * Get component
	 */
	public IComponent getComponent( ICapFile.ComponentId componentId );

    /**
     * Constant pool component
     */
    public IConstantPoolComponent getConstantPoolComponent();

	/**
	 * Custom components
	 */
	public IComponent[] getCustomComponents( );

    /**
     * Debug component
     */
    public IDebugComponent getDebugComponent();

    /**
     * Descriptor component
     */
    public IDescriptorComponent getDescriptorComponent();

	/**
	 * Directory component
	 */
	public IDirectoryComponent getDirectoryComponent( );

	/**
	 * Export component
	 */
	public IExportComponent getExportComponent( );

	/**
	 * Header component
	 */
	public IHeaderComponent getHeaderComponent( );

	/**
	 * Import component
	 */
	public IImportComponent getImportComponent( );

    /**
     * Method component
     */
    public IMethodComponent getMethodComponent();

    /**
     * Reflocation component
     */
    public IReflocationComponent getReflocationComponent();

	/**
	 * Static field component
	 */
	public IStaticFieldComponent getStaticFieldComponent( );

	/**
	 * Access to components.
	 * A cap file is a zip file that is made up of individual components. This method checks whether the
	 * respective component is available in this instance of an executable load file or not.
	 *
     * @return true if the component is available
	 */
	public boolean hasComponent( ICapFile.ComponentId componentId );

	/**
	 * Interface that describes access to the Applet Component
	 */
	public interface IAppletComponent extends IComponent
	{
		/**
		 * One item per applet defined in this package, in the order they appear in the applet
		 * component.
		 */
		public IAppletItem[] getApplets( );

		/**
		 * The format stores this count in one byte, so a package defines at most 255 applets.
		 */
		public int getCount( );

		public interface IAppletItem
		{
			/**
			 * AID of the applet class. A package may hold several applets, each under its own AID.
			 */
			public Aid getAid( );

			/**
			 * Offset into the method component of the applet's static install method, which is the
			 * entry point used when an instance is created.
			 */
			public int getInstallMethodOffset( );
		}
	}

	/**
	 * Interface that describes access to the Class Component
	 */
	public interface IClassComponent extends IComponent
	{
		/**
		 * Classes only. Interfaces are kept apart and read through getInterfaces().
		 */
		public IClassInfo[] getClasses( );

		/**
		 * Count of entries returned by getClasses(); interfaces are not included.
		 */
		public int getClassesCount( );

		/**
		 * The position counts classes only. It is not the byte offset returned by
		 * IClassInfo.getClassOffset().
		 */
		public IClassInfo getClass( int index );

		/**
		 * In the component, interface info entries come before class info entries. Here they are
		 * indexed on their own, apart from classes.
		 */
		public IInterfaceInfo getInterface( int index );

		public IInterfaceInfo[] getInterfaces( );

		public int getInterfacesCount( );

         /**
          * Type descriptors of remote method signatures. IRemoteMethodInfo.getSignatureOffset()
          * points into this pool, so it is filled only when remote classes are present.
          */
         public ITypeDescriptor[] getSignaturePool( );

        /**
         * Number of descriptors in getSignaturePool().
         */
        public int getSignaturePoolCount( );
		
		/**
		 * Class info object
		 */
		public interface IClassInfo
		{
			/**
			 * Returns true, if this class is remote
			 */
			public boolean isRemote( );

			/**
			 * Returns true, if this class is shareable
			 */
			public boolean isShareable( );
            
            /**
             * Returns info flags
             */
            public int getFlags( );
            
			/**
			 * Returns the offset in the component file of this class info structure.
			 */
			public int getClassOffset( );

			/**
			 * Returns the the size in bytes of all of the fields of instances of this class,
			 * including fields inherited from superclasses.
			 */
			public int getDeclaredInstanceSize( );

			/**
			 * Returns the token of the first reference type instance field of this class.
			 */
			public int getFirstReferenceToken( );

			/**
			 * Returns the number of interfaces implemented directly or indirectly through superinterfaces
			 * by this class.
			 * If this class implements no interfaces, it has value 0.
			 */
			public int getInterfacesCount( );

			/**
			 * Returns the list of all interfaces implemented directly or indirectly through superinterfaces
			 */
			public IImplementedInterfaceInfo[] getInterfaces( );

			/**
			 * Returns the base number of the public virtual methods table.
			 */
			public int getPublicMethodTableBase( );

			/**
			 * Returns the number of entries in the public virtual methods table.
			 */
			public int getPublicMethodTableCount( );

			/**
			 * Returns the table of offsets of public virtual methods within the method component.
			 * The number of entries is given by the public method table count item.
			 */
			public int[] getPublicVirtualMethodTable( );

			/**
			 * Returns the base number of the package virtual methods table.
			 */
			public int getPackageMethodTableBase( );

			/**
			 * Returns the number of entries in the package virtual methods table.
			 */
			public int getPackageMethodTableCount( );

			/**
			 * Returns the table of offsets of package virtual methods within the method component.
			 * The number of entries is given by the package method table count item.
			 */
			public int[] getPackageVirtualMethodTable( );

			/**
			 * Returns the number of reference type instance fields of this class.
			 */
			public int getReferenceCount( );

			/**
			 * Returns remote interface info, if applet is remote.
			 */
			public IRemoteInterfaceInfo getRemoteInterfaces( );

			/**
			 * Returns the class reference of the superclass of this class.
			 */
			public IClassRef getSuperClassRef( );
		}

        /**
         * This structure describes an interface implemented (directly or indirectly through
         * inheritance) by some class defined in this package, and it contains an array that
         * allows linking the virtual methods of the interface with the implementations given
         * in the current class.
         */
		public interface IImplementedInterfaceInfo
		{
            /**
             * Number of entries in getIndex(); one for each method of the referenced interface.
             */
            public int getCount( );
    
            /**
             * Entry i is the virtual method token in the implementing class for the interface
             * method whose token is i.
             */
            public int[] getIndex( );
    
            /**
             * The interface being implemented. It may be internal or imported; check
             * IClassRef.isInternal().
             */
            public IClassRef getInterface( );
		}

		/**
		 * Interface info object
		 */
		public interface IInterfaceInfo
		{
			/**
			 * Returns true, if this interface is remote
			 */
			public boolean isRemote( );

			/**
			 * Returns true, if this interface is shareable
			 */
			public boolean isShareable( );

			/**
			 * Returns the info flags
			 */
			public int getFlags( );

			/**
			 * Returns the offset of this interface info structure in this class component.
			 */
			public int getInterfaceOffset( );

			/**
			 * Returns the number of superinterfaces of this interface
			 */
			public int getInterfaceCount( );

			/**
			 * Returns the name of this interface.
			 */
			public String getInterfaceName( );

			/**
			 * Returns a list of all superinterfaces.
			 */
			public IClassRef[] getSuperinterfaces( );
		}

		/**
		 * Remote interface info object
		 */
		public interface IRemoteInterfaceInfo
		{
			/**
			 * Returns the number of remote interfaces implemented by this class directly or through superinterfaces
			 */
			public int getRemoteInterfacesCount( );

			/**
			 * Returns the class name of the remote class.
			 */
			public String getClassName( );

			/**
			 * Returns the hash modifier string of the remote class.
			 */
			public String getHashModifier( );

			/**
			 * Returns remote interfaces implemented by this class directly or through superinterfaces
			 */
			public IClassRef[] getRemoteInterfaces( );

			/**
			 * Returns the number of remote methods available for RMI in this class
			 */
			public int getRemoteMethodsCount( );

			/**
			 * Returns hashcode and direct virtual method offset for each directly implemented remote method
			 */
			public IRemoteMethodInfo[] getRemoteMethods( );
		}

		/**
		 * RemoteMethodInfo object
		 */
		public interface IRemoteMethodInfo
		{
			/**
			 * Hash that identifies the method to a remote client in place of its name and
			 * signature.
			 */
			public int getRemoteMethodHash( );

			/**
			 * Offset into the signature pool of the class component, not into the descriptor
			 * component.
			 */
			public int getSignatureOffset( );
	
			/**
			 * Token of the virtual method that implements this remote method.
			 */
			public int getVirtualMethodToken( );
		}
	}

    /**
     * Implemented by components of CAP files
     */
	public interface IComponent
	{
        /**
         * Raw content of the component
         */
		public Bytes getContent( );

        /**
         * Size of the component
         */
		public int getSize( );

        /**
         * Tag identifying the component
         */
        public int getTag( );

		/**
         * The filename as the component is given in the CAP file.
         */
		public String getFilename( );
	}

    /**
     *  Class reference info. It either refers to a class within this package or
     *  to a class in an imported package.
     */
	public interface IClassRef
	{
		/**
		 * Meaningful only when isInternal() is false. It is then read together with
		 * getPackageToken().
		 */
		public int getClassToken( );

        /**
         * Reference to a class within this package
         */ 
		public int getInternalClassRef( );

		/**
		 * Position of the imported package in the import component. Valid only for external
		 * references.
		 */
		public int getPackageToken( );

        /**
         * Indicates whether this refers to a class within this package or to an external one.
         */
		public boolean isInternal( );
	}

	/**
	 * Access to the constant pool component
	 */
    public interface IConstantPoolComponent extends IComponent
    {
        /**
         * Entries in constant pool order. Instructions refer to them by index. The concrete
         * subtype of each entry matches its getTag() value.
         */
        public IConstantRef[] getConstantPool( );

        /**
         * Number of entries in getConstantPool(). The descriptor component's constant pool type
         * table has the same count.
         */
        public int getCount( );

        /**
         * Constant pool element - abstract super interface doubling as tagged interface
         */
        public interface IConstantRef
        {
            /**
             * @return the one-byte tag identifying this entry with its type.
             */
            public int getTag( );
        }

        /**
         * Names a class or interface, for uses such as checkcast, instanceof and new.
         */
        public interface IConstantClassRef extends IConstantRef
        {
            /**
             * Reference token for the class being referenced
             */
            public IClassRef getClassRef( );
        }

        /**
         * Static
         * Most basic/general encoding of references
         */
        public interface IConstantStaticRef extends IConstantRef
        {
            /**
             * The same static reference layout serves fields and methods. Only the entry's type
             * tells them apart.
             */
            public IStaticRef getStaticRef( );
        }

        /**
         * Marker subtype. It carries no data beyond the static reference.
         */
        public interface IConstantStaticFieldRef extends IConstantStaticRef
        {
        }

        /**
         * Marker subtype for static and private-method targets. It carries no data beyond the
         * static reference.
         */
        public interface	IConstantStaticMethodRef extends IConstantStaticRef
        {
        }

        /**
         * Instance
         */
        public interface	IConstantFieldOrMethodRef extends IConstantRef
        {
            /**
             * Returns the reference of the class the field or method belongs to
             */
            public IClassRef getClassRef( );

            /**
             * Denotes the token identifying the field or method to which a reference
             * is made.
             */
            public int getToken( );
        }

        /**
         * Marker subtype. The token is an instance field token of the referenced class.
         */
        public interface	IConstantInstanceFieldRef extends IConstantFieldOrMethodRef
        {
        }

        /**
         * Marker subtype. The token is a virtual method token of the referenced class.
         */
        public interface	IConstantVirtualMethodRef extends IConstantFieldOrMethodRef
        {
        }

        /**
         * Marker subtype for super calls. The token is a virtual method token, as in
         * IConstantVirtualMethodRef.
         */
        public interface	IConstantSuperMethodRef extends IConstantFieldOrMethodRef
        {
        }
    }

	/**
	 * Interface that describes access to the Debug Component
	 */
	public interface IDebugComponent extends IComponent
	{
        /**
         * AID carried by the debug component itself.
         */
        public Aid getComponentAid();
        
        public int getMajorVersion();
        
        public int getMinorVersion();
        
		/**
		 * Shared string pool. Every name, descriptor and source file in the debug data is stored
		 * here once and referred to by index.
		 */
		public String[] getStringsTable( );
		/**
		 * Number of entries in getStringsTable(). Every *Index getter in this component must be
		 * below it.
		 */
		public int getStringCount( );

        /**
         * Package name stored in the debug file string table based on an index
         */
		public String getPackageName( );
		/**
		 * Index into getStringsTable() that getPackageName() resolves.
		 */
		public int getPackageNameIndex( );

        /**
         * Class lookup by name
         */
		public IClassDebugInfo getClass( String className );

        /**
         * Debug info for every class and interface in the package; getClass(String) searches these
         * by name.
         */
        public IClassDebugInfo[] getClasses();
        /**
         * Number of entries in getClasses().
         */
        public int getClassCount();
        
        /**
         * Per-class debug data. Names and descriptors are stored as string table indexes and
         * resolved by the matching String getters.
         */
        public interface IClassDebugInfo
        {
            /**
             * Resolved from getNameIndex() through the string table.
             */
            public String getName( );
			/**
			 * Index into the debug string table.
			 */
			public int getNameIndex( );
            
            /**
             * Class attribute flags
             */
            public int getFlags( );

            /**
             * Returns true, if this class is public
             */
            public boolean isPublic( );

			/**
			 * Returns true, if this class is final
             */
            public boolean isFinal( );

			/**
			 * Returns true, if this class is a remote one
             */
            public boolean isRemote( );

			/**
			 * Returns true, if this class is descibed by an interface
             */
            public boolean isInterface( );

			/**
			 * Returns true, if this class is abstract
			 */
            public boolean isAbstract( );

			/**
			 * Returns true, if this class is shareable
			 */
            public boolean isShareable( );

			/**
			 * Returns the location of this class
			 */
			public int getLocation( );

			/**
			 * Index into the debug string table of the source file name.
			 */
			public int getSourceFileIndex( );

			/**
			 * Index into the debug string table of the superclass name.
			 */
			public int getSuperclassNameIndex( );

			/**
			 * Length of the array returned by getInterfaceNamesIndexes().
			 */
			public int getInterfaceCount( );

			/**
			 * Returns the number of methods within this class
			 */
            public int getMethodCount( );
            
			/**
			 * Returns an array of the indexes of interface name
			 */
            public int[] getInterfaceNamesIndexes( );

			/**
			 * determines the number of fields in the current class
			 */
            public int getFieldCount( );
            
			/**
			 * fields within this class
			 */
            public IFieldDebugInfo[] getFields( );

			/**
			 * Method within this class with the given name and descriptor
			 */
			IMethodDebugInfo getMethod( String methodName, String methodDescriptor );

			/**
			 * Returns array of methods within this class
			 */
            public IMethodDebugInfo[] getMethods( );
        }

        /**
         * A field carries exactly one of a token, a location or a constant value. Check isToken(),
         * isLocation() or isConst() before calling the matching getter.
         */
        public interface IFieldDebugInfo
        {
            /**
             * gets index to the name of a given field
             */
            public int getNameIndex( );

            /**
             * Returns a given field's name as a string
             */
            public String getName( );

            /**
             * Shortcut property returns flags testing for private prop
             */
            public boolean isPrivate( );

			/**
			 * Shortcut property returns flags testing for protected prop
			 */
			public boolean isProtected( );

			/**
			 * Shortcut property returns flags testing for public prop
			 */
            public boolean isPublic( );

			/**
			 * Shortcut property returns flags testing for static prop
			 */
			public boolean isStatic( );

            /**
             * Shortcut property returns flags testing for final prop
             */
            public boolean isFinal( );

            /**
             * Returns true, if this field is identified by a token
             */
            public boolean isToken( );
            
            /**
             * Returns token, if isToken() == true
             */
            public int getToken( );

            /**
             * Returns true, if this field has a location
             */
            public boolean isLocation( );
            
            /**
             * Returns location
             * <br>If isLocation() == true
             */
            public int getLocation( );

            /**
             * Returns true, if this field is constant
             */
            public boolean isConst( );
            
            /**
             * Returns field value if isConst() == true
             */
            public long getConst( );

            /**
             * Returns attribute flags
             */
            public int getFlags( );

			/**
			 * Index into descriptor table
			 */
			public int getDescriptorIndex( );
        }

        /**
         * The string getters resolve getNameIndex() and getDescriptorIndex() through the debug
         * string table.
         */
        public interface IMethodDebugInfo
        {
            /**
             * gets index to the name of a given method
             */
            public int getNameIndex( );

            /**
             * Returns a given method's name as a string
             */
			public String getName( );

            /** 
             * Returns index into descriptor table
             */
            public int getDescriptorIndex( );

            /**
             * Returns the method descriptor
             */
			public String getDescriptor( );

			/**
			 * Shortcut property returns flags testing for private prop
			 */
			public boolean isPrivate( );

			/**
			 * Shortcut property returns flags testing for protected prop
			 */
            public boolean isProtected( );

			/**
			 * Shortcut property returns flags testing for public prop
			 */
            public boolean isPublic( );

			/**
			 * Shortcut property returns flags testing for static prop
			 */
            public boolean isStatic( );

			/**
			 * Shortcut property returns flags testing for final prop
			 */
            public boolean isFinal( );

			/**
			 * Shortcut property returns flags testing for native(implemented out of
			 * VM) prop
			 */
			public boolean isNative( );
            
			/**
			 * Shortcut property returns flags testing for abstract prop
			 */
			public boolean isAbstract( );

            /**
             * Returns location
             */
            public int getLocation( );

            /**
             * Gets method header size
             */
            public int getHeaderSize( );

			/**
			 * Gets method body size
			 */
            public int getBodySize( );

			/**
			 * Gets count of local variables entries within tables
			 */
            public int getVariableCount( );

			/**
			 * Gets number of associated Line Table entries
			 */
            public int getLineCount( );

			/**
			 * gets variable table entries
			 */
            public IVariableInfo[] getVariableTable( );
            
            /**
			 * gets line table entries
			 */
			public ILineInfo[] getLineTable( );

            /**
             * Gets method attribute flags
             */
            public int getFlags( );
        }

        /**
         * One entry maps a bytecode range of the method to a source line.
         */
        public interface ILineInfo
        {
            /**
             * Returns the code offset at which a new source line begins
             */
            public int getStartPc( );
            
            /**
             * Returns the code offset at which the source line ends
             */
            public int getEndPc( );
            
            /**
             * Returns the line number which begins at this location
             */
            public int getSourceLine( );
        }

        /**
         * The variable is in scope for code offsets from getStartPc() up to, but not including,
         * getStartPc() + getLength(). For example, start 4 and length 10 cover offsets 4 to 13.
         */
        public interface IVariableInfo
        {
            /**
             * Returns internal variable index
             */
            public int getIndex( );

            /**
             * Returns index into the string table, from where the name starts
             */
            public int getNameIndex( );

            /**
             * Returns name string corresponding to the variable
             * <br>This is denoted by its
             *     getNameIndex() in the CAP file representation
             */
            public String getName( );

            /**
             * Returns index into the descriptor table
             */
            public int getDescriptorIndex( );

			/**
			 * Returns the code offset from which this variable is valid
			 *
			 * @return index into beginning of variable
			 */
			public int getStartPc( );

			/**
			 * Returns the length of the code range in which this variable is valid
			 */
			public int getLength( );
        }
    }

    /**
     * Type descriptor made up of a list of types
     */
	public interface ITypeDescriptor
	{
		/**
		 * Number of entries in getTypes().
		 */
		public int getTypeCount();

		/**
		 * Types in descriptor order. For a method descriptor, the parameters come first and the
		 * return type last.
		 */
		public IDescriptorType[] getTypes();

        /**
         * Single type entry of a type descriptor
         */
        public interface IDescriptorType
        {
            /**
             * Type code of this entry. For a reference type, getClassRef() names the class.
             */
            public int getTypeValue();

			/**
			 * Meaningful only when getTypeValue() denotes a class or object type.
			 */
			public IClassRef getClassRef();
		}
	}

    /**
     * Access to properties of the descriptor component
     */
    public interface IDescriptorComponent extends IComponent
    {
        /**
         * Number of entries in getClasses(). It covers classes and interfaces.
         */
        public int getClassCount();
        public IClassDescriptorInfo[] getClasses();
        /**
         * Type descriptors shared by all fields, methods and constant pool entries. Offsets from
         * getTypeOffset() and getReferenceType() point into this data.
         */
        public ITypeDescriptorInfo getTypes();

        /**
         * Holds the type of each constant pool entry and the packed type descriptors those types
         * refer to.
         */
        public interface ITypeDescriptorInfo
        {
            /**
             * Number of descriptors in getTypeDesc().
             */
            public int getTypeDescCount();

            /**
             * Convenience array, wrapping each of the type descriptors unpacked individually
             */  
            public ITypeDescriptor[] getTypeDesc();
            /**
             * Equal to the constant pool component's entry count, one type per constant pool
             * index.
             */
            public int getConstantPoolCount();
            /**
             * Entry i gives the offset of the type descriptor for constant pool entry i.
             */
            public int[] getConstantPoolTypes();
        }

        /**
         * Entries are matched to methods by token. The method offset locates the code in the
         * method component.
         */
        public interface IMethodDescriptorInfo
        {
            /**
             * Token of the method within its class.
             */
            public int getToken();
            /**
             * Flag shortcut over getFlags(), like the other is* methods.
             */
            public boolean isPublic();

            /**
             * Shortcut property returns flags testing for private prop
             */
            public boolean isPrivate();

			/**
			 * Shortcut property returns flags testing for protected prop
			 */
            public boolean isProtected();

			/**
			 * Shortcut property returns flags testing for final prop
			 */
			public boolean isFinal( );

			/**
			 * Shortcut property returns flags testing for static prop
			 */
            public boolean isStatic( );

            /**
             * Shortcut property returns flags testing for abstract prop
             */
            public boolean isAbstract( );

			/**
			 * Shortcut property to determine whether this is an <init> method
			 */
			public boolean isInit( );

            /**
             * Exception handlers in the <i>method</i> component
             */
            public int getExceptionHandlerIndex( );
            /**
             * Number of handlers from getExceptionHandlerIndex() onward in the method component's
             * handler table that belong to this method.
             */
            public int getExceptionHandlerCount();

            /**
             * Offsets into <i>method</i> component
             */
            public int getMethodOffset( );
            /**
             * Length in bytes of this method's bytecode.
             */
            public int getBytecodeCount( );

            /**
             * Offsets into <i>descriptor</i> component
             */
            public int getTypeOffset( );

            /**
             * Raw access flags that the is* shortcuts test.
             */
            public int getFlags( );
        }

        /**
         * Two unions. A static field uses getStaticField(), an instance field uses
         * getInstanceFieldClass() and getInstanceFieldToken(). The type is either
         * getPrimitiveType() or getReferenceType(), chosen by isPrimitive().
         */
        public interface IFieldDescriptorInfo
        {
			/**
			 * Field token within its class.
			 */
			public int getToken( );

			/**
			 * Valid only when isPrimitive() is true.
			 */
			public int getPrimitiveType( );

			/**
			 * Valid only when isPrimitive() is false. It is an offset into the type descriptor
			 * data.
			 */
			public int getReferenceType( );

			/**
			 * Valid only when isStatic() is true.
			 */
			public IStaticRef getStaticField( );

			/**
			 * Valid only when isStatic() is false.
			 */
			public IClassRef getInstanceFieldClass( );

			/**
			 * Valid only when isStatic() is false.
			 */
			public int getInstanceFieldToken( );

			/**
			 * Shortcut property returns flags testing for static prop
			 */
			public boolean isStatic( );
	
			/**
			 * Selects getPrimitiveType() or getReferenceType() as the valid type value.
			 */
			public boolean isPrimitive( );

            /**
             * Flag shortcut over getFlags().
             */
            public boolean isPublic();

            /**
             * Shortcut property returns flags testing for private prop
             */
            public boolean isPrivate();

			/**
			 * Shortcut property returns flags testing for protected prop
			 */
            public boolean isProtected();

			/**
			 * Shortcut property returns flags testing for final prop
			 */
			public boolean isFinal( );

            /**
             * Raw access flags that the is* shortcuts test.
             */
            public int getFlags();
        }

        /**
         * Describes one class or interface: its own reference, its interfaces, fields and methods.
         */
        public interface IClassDescriptorInfo
        {
			/**
			 * Reference to the described class. It is always within this package.
			 */
			public IClassRef getThisClassRef( );

			/**
			 * Shortcut property returns flags testing for interface prop
			 */
			public boolean isInterface( );

			/**
			 * Shortcut property returns flags testing for public prop
			 */
			public boolean isPublic( );

			/**
			 * Shortcut property returns flags testing for final prop
			 */
			public boolean isFinal( );

			/**
			 * Shortcut property returns flags testing for abstract prop
			 */
			public boolean isAbstract( );

			/**
			 * Length of the array returned by getInterfaces().
			 */
			public int getInterfaceCount( );
			/**
			 * Interfaces implemented by this class, or superinterfaces if it is an interface.
			 */
			public IClassRef[] getInterfaces( );
            
            /**
             *  Returns this class's token
             */
            public int getToken();
            /**
             * Length of the array returned by getFields().
             */
            public int getFieldsCount();
			/**
			 * Fields of this class, matched by token.
			 */
			public IFieldDescriptorInfo[] getFields( );
			/**
			 * Length of the array returned by getMethods().
			 */
			public int getMethodsCount( );

			/**
			 * Methodsentry, contains a mapping of token encoded callee method as well as
			 * type signature plus entry point in the method component
			 */
            public IMethodDescriptorInfo[] getMethods();
            
			/**
			 * Raw class flags that the is* shortcuts test.
			 */
			public int getFlags();
        }
    }

	/**
	 * Access to properties of the directory component
	 */
    public interface IDirectoryComponent extends IComponent
    {
        /**
         * @return the component sizes array
         */
        public int getComponentSizes( )[];
        /**
         * Size in bytes of the static field image; matches IStaticFieldComponent.getImageSize().
         */
        public int getStaticFieldImageSize( );
    	/**
    	 * Number of imported packages; matches the import component count.
    	 */
    	public int getImportCount( );
    	/**
    	 * Number of applets; matches IAppletComponent.getCount().
    	 */
    	public int getAppletCount( );
    	/**
    	 * Length of the array returned by getCustomComponentInfo().
    	 */
    	public int getCustomCount( );
    	/**
    	 * One entry per custom component, in the order listed in the directory.
    	 */
    	public ICustomComponentInfo[] getCustomComponentInfo( );
    	/**
    	 * Matches IStaticFieldComponent.getArrayInitCount().
    	 */
    	public int getStaticFieldArrayInitCount( );
    	/**
    	 * Total bytes of all array initialization values in the static field component.
    	 */
    	public int getStaticFieldArrayInitSize( );

    	/**
    	 * Custom component info object
    	 */
    	public interface ICustomComponentInfo
    	{
            /**
             * Tag of the custom component, in the custom tag range rather than a standard tag.
             */
            public int getComponentTag( );
            	/**
            	 * Size in bytes of the custom component.
            	 */
            	public int getSize( );
            /**
             * AID that identifies the custom component.
             */
            public Aid getAid( );
    	}
    }

	/**
	 * Access to properties of the export component
	 */
	public interface IExportComponent extends IComponent
	{
        /**
         * Length of the array returned by getClassExports().
         */
        public int getClassCount( );
    	/**
    	 * One entry per exported class or interface, in export token order.
    	 */
    	public IClassExportInfo[] getClassExports( );

    	/**
    	 * Class export info object
    	 */
		public interface IClassExportInfo
		{
        /**
         * Returns index into class component <br>
         * 			- ClassInfo 
         */
            public int getClassOffset( );

			/**
			 * Returns list of indexes into method component of
			 * MethodInfo
			 */
            public int getStaticMethodCount( );
            /**
             * Parallel to getStaticMethodCount(). Entry i is the method component offset for
             * static method token i.
             */
            public int[] getStaticMethodOffsets( );

			/**
			 * Returns list of indexes into field component of
			 * FieldInfo
			 */
            public int getStaticFieldCount( );
            /**
             * Parallel to getStaticFieldCount(). Entry i locates static field token i in the
             * static field image.
             */
            public int[] getStaticFieldOffsets( );
    	}
    }

	/**
	 * Header
	 */
	public interface IHeaderComponent extends IComponent
	{
		/**
		 * Returns true, if the package uses the int type
		 */
		public boolean usesInt( );

		/**
		 * Returns true, if the package contains an export component
		 */
		public boolean hasExport( );

		/**
		 * Returns true, if the package contains a valid applet component
		 */
		public boolean hasApplet( );

		/**
		 * Returns a string representation of the package name
		 */
		public String getPackageName( );

		/**
		 * The magic number
		 */
		public long getMagic( );

		/**
		 * Returns header flags (bitvector)
		 */
		public int getFlags( );

		/**
		 * Returns the cap format version (upper/major part of the version)
		 */
		public int getMajorVersion( );

		/**
		 * Returns the cap format version (lower/minor part)
		 */
		public int getMinorVersion( );

		/**
		 * @return Package info of this package
		 */
		public IPackageInfo getPackageInfo( );
    }

	/**
	 * This component contains a list of packages that are imported by this executable
	 * load file
	 */
	public interface IImportComponent extends IComponent
	{
		/**
		 * Length of the array returned by getPackages(). A package token indexes into that array.
		 */
		public int getCount( );

		/**
		 * Returns the imported packages
		 */
        public IPackageInfo[] getPackages( );
	}

	/**
	 * Interface that describes access to the Method Component
	 */
	public interface IMethodComponent extends IComponent
	{
		/**
		 * Methods in component order. Their offsets are the targets of method offsets used
		 * elsewhere in the file.
		 */
		public IMethodInfo[] getMethods( );

		/**
		 * Length of the array returned by getMethods().
		 */
		public int getMethodCount( );

		/**
		 * The handler table for the whole component, shared by all methods. Each method uses a
		 * contiguous slice of it.
		 */
		public IExceptionHandlerInfo[] getExceptionHandlers( );

		/**
		 * Length of the array returned by getExceptionHandlers().
		 */
		public int getHandlerCount( );

       /**
        * The index is a position in getMethods(), not a byte offset into the component.
        */
       public IMethodInfo getMethod( int index );

		/**
		 * Method info object
		 */
		public interface IMethodInfo
		{
			/**
			 * Returns whether the method is abstract
			 */
			public boolean isAbstract( );

			/**
			 * Method attribute flags
			 */
			public int getFlags( );

            /**
             * Offset of this method within the method component.
             */
            public int getMethodOffset( );
    
			/**
			 * Offset of the bytecodes of this method within the method component.
			 */
			public int getByteCodeOffset( );

            /**
             * Bytecode only, without the method header. It starts at getByteCodeOffset().
             */
            public Bytes getBytecodes( );
            
			/**
			 * Maximum operand stack depth declared in the method header.
			 */
			public int getMaxStack( );

            /**
             * Number of local variable slots beyond the arguments.
             */
            public int getMaxLocals();
            
            /**
             * Number of argument slots, including this for instance methods.
             */
            public int getNargs();
        }

		/**
		 * Handlers are searched in table order. The first whose range covers the throwing offset
		 * and whose catch type matches is chosen.
		 */
		public interface IExceptionHandlerInfo
		{
			/**
			 * Offset of the start of the protected range within the method component.
			 */
			public int getStartOffset( );

			/**
			 * The protected range runs from getStartOffset() up to, but not including,
			 * getStartOffset() + getActiveLength().
			 */
			public int getActiveLength( );

			/**
			 * Offset of the handler code within the method component.
			 */
			public int getHandlerOffset( );

			/**
			 * Index into the constant pool of the caught class. The value 0 catches every
			 * exception, as a finally block does.
			 */
			public int getCatchTypeIndex( );

			/**
			 * Set when no later handler in the table encloses this handler's range, so the search
			 * for this range can stop here.
			 */
			public boolean hasStopBit( );

		}
	}

	/**
	 * Interface that describes access to the Reference Location Component
	 */
	public interface IReflocationComponent extends IComponent
	{
		/**
		 * Number of offsets to one-byte indices
		 */
		public int getByteIndexCount( );

		/**
		 * Offsets to one-byte indices
		 */
		public int[] getOffsetsToByteIndices( );

		/**
		 * Number of offsets to two-byte indices
		 */
		public int getByte2IndexCount( );

		/**
		 * Offsets to two-byte indices
		 */
		public int[] getOffsetsToByte2Indices( );
	}

    /**
     * An internal reference is located by getOffset(). An external one is identified by
     * getPackageToken(), getClassToken() and getToken(). isInternal() selects which applies.
     */
    public interface IStaticRef
    {
        /**
         * Static field or method token. Valid only for external references.
         */
        public int getToken();
        /**
         * Valid only for external references.
         */
        public int getClassToken();
        /**
         * Offset within this package's static field image or method component. Valid only for
         * internal references.
         */
        public int getOffset();

        /**
         * Position of the imported package in the import component. Valid only for external
         * references.
         */
        public int getPackageToken();

        public boolean isInternal();
    }

    /**
     * Interface that describes access to the Static Field Component
     */
    public interface IStaticFieldComponent extends IComponent
    {
        /**
         * Total image bytes. References take 2 bytes each and primitives are counted per byte. For
         * example, 3 references, 4 default bytes and 2 non-default bytes give 3*2+4+2 = 12.
         */
        public int getImageSize();
        /**
         * Number of reference fields. Each takes 2 bytes of the image.
         */
        public int getReferenceCount();
        /**
         * Length of the array returned by getArrayInit().
         */
        public int getArrayInitCount();
        public IArrayInitInfo[] getArrayInit();
        /**
         * Bytes of primitive fields that start at their default value.
         */
        public int getDefaultValueCount();
        /**
         * Bytes of primitive fields with explicit initial values; length of getNonDefaultValues().
         */
        public int getNonDefaultValueCount();
        /**
         * Initial values in image order, one entry per byte.
         */
        public int[] getNonDefaultValues();

        /**
         * Initial contents of one static array field.
         */
        public interface IArrayInitInfo
        {
            /**
             * Element type of the array.
             */
            public int getType();
            /**
             * Number of bytes of initial values, which is not the element count for types wider
             * than one byte.
             */
            public int getCount();
            /**
             * Initial value bytes in element order.
             */
            public int[] getValues();
        }
    }

	/**
	 * Package info object
	 */
	public interface IPackageInfo
	{
		/**
		 * Returns a minor version of this package
		 */
		public int getMinorVersion( );

		/**
		 * Returns a major version of this package
		 */
		public int getMajorVersion( );

		/**
		 * Returns the AID of this package
		 */
      public Aid getAid( );
	}
}
